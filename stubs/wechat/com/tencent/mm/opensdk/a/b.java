// Stand-in for the WeChat Open SDK's pay-report internals (no served SDK version has them):
// the reporter. It queues events and, on flush or for an immediate batch, writes each one as a
// JSON line to the log under the pay-report tag; nothing is sent anywhere.
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public final class b implements a
{
  private final ArrayList<f> queue = new ArrayList<>();

  @Override
  public synchronized void a(List<f> events, boolean immediate)
  {
    queue.addAll(events);
    if (immediate)
      flush();
  }

  @Override
  public synchronized void flush()
  {
    for (f event : queue)
      Log.i("MicroMsg.SDK.PayReport", event.toJson().toString());
    queue.clear();
  }
}
