// Stand-in for the WeChat Open SDK's pay-report internals (no served SDK version has them):
// the per-prepay-id launch records, kept in memory for this process.
package com.tencent.mm.opensdk.a;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public final class i
{
  private static final ConcurrentHashMap<String, b> records = new ConcurrentHashMap<>();

  /** A pay is about to launch WeChat: remembers its transaction, start time and partner. */
  public static void a(Context context, String prepayId, String transactionId, long startTime, String partnerId)
  {
    b record = new b();
    record.J = transactionId;
    record.aq = startTime;
    record.partnerId = partnerId;
    records.put(prepayId, record);
  }

  /** The pay response arrived: the callback gets the launch record, or null when none is known. */
  public static void a(Context context, String prepayId, h callback)
  {
    callback.a(prepayId == null ? null : records.remove(prepayId));
  }

  /** The launch of that transaction failed: its record is dropped. */
  public static void a(Context context, String prepayId, String transactionId)
  {
    b record = records.get(prepayId);
    if ((record != null) && (transactionId != null) && transactionId.equals(record.J))
      records.remove(prepayId, record);
  }

  public static final class b
  {
    public String J;
    public long aq;
    public String partnerId;
  }
}
