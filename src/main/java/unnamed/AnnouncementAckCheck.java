package unnamed;

/** Accepts an announcement revision as seen; true when it was recorded. */
public interface AnnouncementAckCheck {
    boolean test(String revision);
}
