// Stand-in for the WeChat Open SDK's pay-report internals (no served SDK version has them):
// one pay-report event with the fields g fills in.
package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

public final class f
{
  public String H, I, J, K, L, M, Q, R, S, T, U, V, X, Y;
  public String appId, prepayId, partnerId, result;
  public int N, Z;
  public long P, W;
  public JSONObject ab;

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("platform", H).put("sdk", I).put("transaction", J).put("sdk_version", K)
          .put("wechat_version", L).put("os_version", M).put("api_level", N)
          .put("app_id", appId).put("prepay_id", prepayId).put("partner_id", partnerId)
          .put("pay_type", Q).put("time", P).put("phase", R).put("step", S).put("level", T)
          .put("detail", U).put("reason", V).put("duration", W).put("duration_kind", X)
          .put("info", Y).put("err_code", Z).put("result", result).put("extra", ab);
    }
    catch (Exception ignored)
    {
    }
    return json;
  }
}
