/*
 * Receives WeChat SDK callbacks. Both onCreate and onNewIntent go through handle, which hands the
 * current intent to the SDK with this activity as event handler. Incoming requests simply close
 * the activity; responses show a short toast on user cancel or any other non-OK code, then close
 * it.
 */
package app.ralteria.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  private IWXAPI api;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handle();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent is needed so handle's getIntent() sees the new callback and not
    // the one that first created the activity.
    setIntent(intent);
    handle();
  }

  @Override
  public void onReq(BaseReq request) {
    finish();
  }

  @Override
  public void onResp(BaseResp response) {
    // ERR_OK shows no toast; the user-cancel code gets its own message, and every other code gets
    // a shared failure message.
    if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      Toast.makeText(this, "已取消微信发送", Toast.LENGTH_SHORT).show();
    } else if (response.errCode != BaseResp.ErrCode.ERR_OK) {
      Toast.makeText(this, "微信未完成本次发送", Toast.LENGTH_SHORT).show();
    }

    finish();
  }

  private void handle() {
    // Skip handling when no valid WeChat app id is configured
    if (!"YOUR_WECHAT_APP_ID".matches("^wx[0-9a-f]{16}$")) {
      finish();
      return;
    }

    api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

    // When the SDK does not accept the intent, the activity finishes instead of staying open with
    // nothing to show.
    if (!api.handleIntent(getIntent(), this)) finish();
  }
}
