// Stand-in for the WeChat Open SDK's pay-report internals (no served SDK version has them):
// the pay-response callback, run by i with the launch record of its prepay id.
package com.tencent.mm.opensdk.a;

import android.content.Context;

public final class h
{
  private final Context context;
  private final String appId, payType, prepayId, errStr;
  private final int errCode;

  public h(Context context, String appId, String payType, String prepayId, int errCode, String errStr)
  {
    this.context = context;
    this.appId = appId;
    this.payType = payType;
    this.prepayId = prepayId;
    this.errCode = errCode;
    this.errStr = errStr;
  }

  public void a(i.b record)
  {
    g.a(context, appId, payType, prepayId, errCode, errStr, record);
  }
}
