// Stand-in for the WeChat Open SDK's pay-report internals (no served SDK version has them):
// the reporter interface that g hands its events to.
package com.tencent.mm.opensdk.a;

import java.util.List;

public interface a
{
  void a(List<f> events, boolean immediate);

  void flush();
}
