/*
 * Records payment-flow events for the SDK and passes them to a shared reporter. A request entry
 * point stores per-thread pay state for request types 5 and 27 and emits a pay_start event. The
 * step, success and failure methods then build pay_launch events from that state on the same
 * thread, and success and failure clear it. The response path builds its own start and
 * resp_received pair from explicit arguments. Events go through b(list, immediate) and d() to a
 * reporter created lazily in c(), and most entry points catch any Throwable and only log it.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class g
{
  /**
   * Per-thread, so step and launch calls find state only on the thread that entered the request;
   * on any other thread they return early.
   */
  private static final ThreadLocal<a> aj = new ThreadLocal<>();
  /**
   * Created at most once by c(), under the ae lock.
   */
  private static volatile com.tencent.mm.opensdk.a.a ad;
  private static final Object ae = new Object();
  /**
   * When false, c() returns null and the request and response entry points return early, so
   * nothing is emitted.
   */
  private static volatile boolean ac = true;
  private static volatile String ai;
  private static volatile String af;
  private static volatile String ag;
  /**
   * 0 means not yet looked up; g() caches SDK_INT, or -1 if reading it throws.
   */
  private static volatile int ah;

  /**
   * Keeps the thread state; it only forwards the state's prepay id, J, aq and partnerId to i.a
   * when the prepay id is non-empty, then flushes.
   */
  public static void a(Context context)
  {
    try
    {
      a state = aj.get();
      if (state == null)
        return;
      String prepayId = state.prepayId;
      if ((prepayId != null) && (prepayId.length() > 0))
        i.a(context, state.prepayId, state.J, state.aq, state.partnerId);
      d();
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "onBeforePayLaunch ex: " + throwable.getMessage());
    }
  }

  /**
   * Emits two events that share one transaction id, taking it from info or falling back to a
   * random UUID. errCode 0 maps to success, -2 to cancel, and any other value to fail.
   */
  public static void a(Context context, String appId, String payType, String prepayId, int errCode, String errStr, i.b info)
  {
    try
    {
      // Caches the installed version before the events below read ai.
      b(context);
      String transactionId = info != null ? info.J : null;
      long startTime = info != null ? info.aq : 0L;
      if ((transactionId == null) || (transactionId.length() <= 0))
        transactionId = UUID.randomUUID().toString();
      f startEvent = a(appId, payType, prepayId, transactionId);
      startEvent.partnerId = info != null ? info.partnerId : null;
      startEvent.R = "pay_resp";
      startEvent.S = "start";
      startEvent.T = "start";
      f respEvent = a(appId, payType, prepayId, transactionId);
      respEvent.partnerId = info != null ? info.partnerId : null;
      respEvent.R = "pay_resp";
      respEvent.S = "resp_received";
      respEvent.Z = errCode;
      if (errCode == 0)
      {
        respEvent.T = "success";
        respEvent.result = "success";
      }
      else if (errCode == -2)
      {
        respEvent.T = "cancel";
        respEvent.result = "cancel";
        respEvent.V = "user_cancel";
      }
      else
      {
        respEvent.T = "fail";
        respEvent.result = "fail";
        respEvent.V = "resp_fail";
        respEvent.U = "callback_rejected";
      }
      if (startTime > 0L)
      {
        // With info.aq 1000 ms before respEvent.P (set from currentTimeMillis when the event was
        // built), W becomes 1000 and X becomes "e2e"; a negative value from a wall-clock change
        // leaves both unset.
        long duration = respEvent.P - startTime;
        if (duration >= 0L)
        {
          respEvent.W = duration;
          respEvent.X = "e2e";
        }
      }
      if ((errStr != null) && (errStr.length() > 0))
      {
        JSONObject extra = new JSONObject();
        // A 300-character errStr is cut down to its first 128 characters.
        extra.putOpt("err_str", errStr.length() > 128 ? errStr.substring(0, 128) : errStr);
        respEvent.ab = extra;
      }
      ArrayList<f> events = new ArrayList<>(2);
      events.add(startEvent);
      events.add(respEvent);
      b(events, false);
      d();
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "buildAndEmitPayResp ex: " + throwable.getMessage());
    }
  }

  public static void a(Context context, String appId, String payType, String prepayId, int errCode, String errStr)
  {
    try
    {
      if (!ac)
        return;
      i.a(context, prepayId, new h(context, appId, payType, prepayId, errCode, errStr));
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "onPayResp ex: " + throwable.getMessage());
    }
  }

  public static void a(Context context, String appId, BaseReq req)
  {
    try
    {
      if ((ac) && (req != null))
      {
        // Type 5 maps to "pay" and 27 to "jointpay"; for any other type, the thread's earlier
        // state is dropped so later step calls find nothing.
        int type = req.getType();
        String payType;
        if (type == 5)
          payType = "pay";
        else if (type == 27)
          payType = "jointpay";
        else
          payType = null;
        if (payType == null)
        {
          aj.remove();
          return;
        }
        b(context);
        a state = new a();
        state.J = UUID.randomUUID().toString();
        state.appId = appId;
        state.Q = payType;
        // aq is wall-clock time passed on by a(Context); ar is monotonic time used by a(state) for
        // launch durations.
        state.aq = System.currentTimeMillis();
        state.ar = SystemClock.elapsedRealtime();
        if ((req instanceof PayReq))
        {
          PayReq payReq = (PayReq)req;
          state.prepayId = payReq.prepayId;
          state.partnerId = payReq.partnerId;
        }
        aj.set(state);
        f event = b(state);
        event.R = "pay_start";
        event.S = "start";
        event.T = "start";
        ArrayList<f> events = new ArrayList<>(1);
        events.add(event);
        // Only this start event is emitted with immediate set to true; every other path passes
        // false.
        b(events, true);
      }
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "onSendReqEnter ex: " + throwable.getMessage());
    }
  }

  public static void a(String step, String level, JSONObject extra)
  {
    try
    {
      a state = aj.get();
      if (state == null)
        return;
      f event = b(state);
      event.R = "pay_launch";
      event.S = step;
      event.T = e(level);
      if (extra != null)
        event.ab = extra;
      a(state, event);
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "onStep ex: " + throwable.getMessage());
    }
  }

  /**
   * "pass" is not a level that e(String) recognizes, so these steps are recorded with T set to
   * "info".
   */
  public static void d(String step)
  {
    a(step, "pass", (JSONObject)null);
  }

  public static void a(String step, String info)
  {
    try
    {
      a state = aj.get();
      if (state == null)
        return;
      f event = b(state);
      event.R = "pay_launch";
      event.S = step;
      event.T = "success";
      event.Y = info;
      // Elapsed monotonic time since the request entry; the finally block below clears the thread
      // state even if emitting throws.
      event.W = a(state);
      event.X = "launch";
      a(state, event);
      d();
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "onLaunchSuccess ex: " + throwable.getMessage());
    }
    finally
    {
      aj.remove();
    }
  }

  public static void a(Context context, String step, String info, String reason, String detail)
  {
    a(context, step, info, reason, detail, true);
  }

  /**
   * The variant without a context never notifies i.a, because notifyLaunchFinished is false.
   */
  public static void a(String step, String reason, String detail)
  {
    a(null, step, null, reason, detail, false);
  }

  private static void a(Context context, String step, String info, String reason, String detail, boolean notifyLaunchFinished)
  {
    try
    {
      a state = aj.get();
      if (state == null)
        return;
      f event = b(state);
      event.R = "pay_launch";
      event.S = step;
      event.T = "fail";
      event.Y = info;
      event.V = reason;
      event.U = detail;
      event.W = a(state);
      event.X = "launch";
      a(state, event);
      d();
      if (notifyLaunchFinished)
      {
        String prepayId = state.prepayId;
        if ((prepayId != null) && (prepayId.length() > 0))
          i.a(context, state.prepayId, state.J);
      }
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "onLaunchFail ex: " + throwable.getMessage());
    }
    finally
    {
      aj.remove();
    }
  }

  /**
   * Affects only the calling thread's state.
   */
  public static void clear()
  {
    aj.remove();
  }

  private static void b(List<f> events, boolean immediate)
  {
    com.tencent.mm.opensdk.a.a reporter = c();
    // A no-op while reporting is disabled or the list is empty; exceptions from the reporter are
    // logged, not thrown.
    if ((reporter == null) || (events.isEmpty()))
      return;
    try
    {
      reporter.a(events, immediate);
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "emit ex: " + throwable.getMessage());
    }
  }

  private static void d()
  {
    com.tencent.mm.opensdk.a.a reporter = c();
    if (reporter == null)
      return;
    try
    {
      reporter.flush();
    }
    catch (Throwable throwable)
    {
      Log.w("MicroMsg.SDK.PayReport", "flush ex: " + throwable.getMessage());
    }
  }

  // Lazily creates the shared reporter; returns null while reporting is disabled
  private static com.tencent.mm.opensdk.a.a c()
  {
    if (!ac)
      return null;
    com.tencent.mm.opensdk.a.a current = ad;
    if (current == null)
    {
      synchronized (ae)
      {
        // The second check inside the lock makes sure racing threads create only one b; the
        // volatile read above skips the lock once it exists.
        if (ad == null)
          ad = new b();
        current = ad;
      }
    }
    return current;
  }

  /**
   * Copies the identifiers from the thread state; the response-path builder below takes them as
   * arguments instead and leaves partnerId for the caller to set.
   */
  private static f b(a state)
  {
    f event = new f();
    event.H = "android";
    event.I = "opensdk";
    event.J = state.J;
    event.appId = state.appId;
    event.prepayId = state.prepayId;
    event.partnerId = state.partnerId;
    event.Q = state.Q;
    event.P = System.currentTimeMillis();
    event.K = e();
    event.L = ai;
    event.M = f();
    event.N = g();
    return event;
  }

  private static f a(String appId, String payType, String prepayId, String transactionId)
  {
    f event = new f();
    event.H = "android";
    event.I = "opensdk";
    event.J = transactionId;
    event.appId = appId;
    event.prepayId = prepayId;
    event.Q = payType;
    event.P = System.currentTimeMillis();
    event.K = e();
    event.L = ai;
    event.M = f();
    event.N = g();
    return event;
  }

  // Emits the launch start event once per pay state before the given event
  private static void a(a state, f event)
  {
    ArrayList<f> events = new ArrayList<>(2);
    // For a step followed by a success, the first call emits two events (start, then step) and the
    // second call emits one; a new request creates a new state and starts over.
    if (!state.as)
    {
      state.as = true;
      f startEvent = b(state);
      startEvent.R = "pay_launch";
      startEvent.S = "start";
      startEvent.T = "start";
      events.add(startEvent);
    }
    events.add(event);
    b(events, false);
  }

  private static long a(a state)
  {
    // elapsedRealtime is monotonic; any negative difference is clamped to 0.
    long elapsed = SystemClock.elapsedRealtime() - state.ar;
    if (elapsed >= 0L)
      return elapsed;
    return 0L;
  }

  private static String e(String level)
  {
    if ("fail".equals(level))
      return "fail";
    if ("degrade".equals(level))
      return "degrade";
    return "info";
  }

  private static String e()
  {
    String version = af;
    if (version == null)
    {
      version = "android 6.8.40";
      af = "android 6.8.40";
    }
    return version;
  }

  private static String f()
  {
    String version = ag;
    if (version == null)
    {
      version = "";
      try
      {
        version = Build.VERSION.RELEASE;
      }
      catch (Throwable ignored)
      {
      }
      ag = version;
    }
    return version;
  }

  private static int g()
  {
    int level = ah;
    // Because a failed read stores -1 rather than 0, the lookup is never retried.
    if (level == 0)
    {
      level = -1;
      try
      {
        level = Build.VERSION.SDK_INT;
      }
      catch (Throwable ignored)
      {
      }
      ah = level;
    }
    return level;
  }

  // Caches the installed WeChat version name, or "" when unavailable
  private static void b(Context context)
  {
    // Even an empty result is cached, so a missing package is looked up only once; calls with a
    // null context leave ai unset.
    if ((ai == null) && (context != null))
    {
      String version = "";
      try
      {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null)
        {
          PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
          if ((packageInfo != null) && (packageInfo.versionName != null))
            version = packageInfo.versionName;
        }
      }
      catch (Throwable ignored)
      {
      }
      ai = version;
    }
  }

  /**
   * Pay state for one request on one thread, built only by g. J is a random id per request, aq and
   * ar are wall-clock and monotonic start times, and as records whether the launch start event was
   * already emitted.
   */
  public static final class a
  {
    String J;
    String Q;
    String appId;
    long aq;
    long ar;
    boolean as;
    String partnerId;
    String prepayId;

    private a()
    {
    }
  }
}
