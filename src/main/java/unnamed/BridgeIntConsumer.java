package unnamed;

/** Hands the update download's progress to the page on the UI thread. */
public final class BridgeIntConsumer implements java.util.function.IntConsumer {
    public final WebBridge bridge;

    public BridgeIntConsumer(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void accept(int percent) {
        bridge.activity.runOnUiThread(new BridgeTask3(bridge.activity, String.valueOf(percent), 4));
    }
}
