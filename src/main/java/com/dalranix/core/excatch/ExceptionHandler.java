/*
 * Acts as a thread's uncaught-exception handler: on a crash it asks isSendError whether a report
 * is allowed, builds a text report from the stack trace and sends it on a new thread. It then
 * waits one second and passes the original throwable to the handler that was the default when this
 * object was created. isSendError reads a tactics string from the app config, and _dealInOrEx
 * applies its ex[...] deny-list or in[...] allow-list of exception class names. uiHandler opens
 * SendErrorActivity when it receives the matching message.
 */
package com.dalranix.core.excatch;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dalranix.core.activity.SendErrorActivity;
import com.dalranix.core.app.ExApplication;
import com.dalranix.core.config.Config;
import com.dalranix.core.dto.AppConfig;
import com.dalranix.core.remote.RemoteAccess;
import com.dalranix.core.utils.AppConfigUtils;
import com.dalranix.core.utils.AppkeyUtils;
import com.dalranix.core.utils.ComputeExpUtil;
import com.dalranix.core.utils.MobileInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler{

    /** 系统默认的异常处理器 */
    private Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    private static final int WHAT_FOR_ON_EXCEPTION = 245;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_FOR_ON_EXCEPTION:
                    onException((String) msg.obj);
                    break;
            }
        }

    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an Activity.
     */
    private void onException(String excMsg) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(ExApplication.Get(), SendErrorActivity.class);
        intent.putExtra("excMsg", excMsg);
        ExApplication.Get().startActivity(intent);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Only one level of cause is unwrapped for the report; the chained handler still receives
        // the original ex.
        Throwable e = ex.getCause() != null ? ex.getCause() : ex;
        if(!Config.DEV && isSendError(e)){
            final StringBuilder buffer = new StringBuilder();
            final StackTraceElement[] stackTraceElements = e.getStackTrace();

            // Report body is "class:message" followed by one stack frame per entry, each ended by
            // <br/>.
            buffer.append(e.getClass()).append(":").append(e.getMessage()).append("<br/>");
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                buffer.append(stackTraceElement).append("<br/>");
            }

            // Sending happens off the crashing thread; the one-second sleep below gives it time
            // but does not wait for it to finish.
            new Thread(new Runnable() {
                @Override public void run() {
                    String appkey = AppkeyUtils.Get(ExApplication.Get());
                    String subject = MobileInfoUtil.GetMobileInfo().toString();
                    String content = "<p>"+subject.replace("\r\n","<br/>")+"</p>"+buffer.toString();
                    RemoteAccess.sendError(appkey,subject,content);
                }
            }).start();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }

            // Both branches end in the saved default handler, which is null when no default was
            // set at construction.
            if (handler != null) {
                handler.uncaughtException(thread, ex);
            }
        } else {
            if (handler != null) {
                handler.uncaughtException(thread, ex);
            }
        }

    }

    /**判断是否发送错误报告*/
    private static boolean isSendError(Throwable ex){
        boolean proguard = "false".equals(ExApplication.configRb.get("proguard"));
        if(!proguard) return false;//若配置中proguard不为false，则不发送错误报告

        // Tactics are checked in this order: empty or "none" sends everything, "refuse" sends
        // nothing, then a JSON object, then a bare ex[...] or in[...] list; any other text sends.
        AppConfig appConfig = AppConfigUtils.Get(ExApplication.Get());
        if(appConfig == null) return true;//如果没有载入到配置信息，则默认发送错误报告
        String errorRecTactics = appConfig.getErrorRecTactics();

        if(errorRecTactics == null) errorRecTactics = "";
        errorRecTactics = errorRecTactics.trim();
        if("".equals(errorRecTactics) || errorRecTactics.equals("none")){//允许发送所有类型的错误报告
           return true;
        } else if("refuse".equals(errorRecTactics)){//拒绝所有错误报告
            return false;
        } else if(errorRecTactics.matches("^\\{.*?\\}$")){//是策略json字符串
            try {
                JSONObject jsonErt = new JSONObject(errorRecTactics);
                if(jsonErt.has("vConfig")){//若有版本配置
                    String vConfig = jsonErt.getString("vConfig");
                    vConfig = vConfig.replace("v",String.valueOf(Config.VERSION_CODE));
                    Object obj = ComputeExpUtil.compute(vConfig);
                    if(obj instanceof Boolean && (Boolean)obj){//版本配置表达式值为true时，则继续计算错误发送策略
                        if(jsonErt.has("sendConfig")){//若有错误发送配置
                            String sendConfig = jsonErt.getString("sendConfig");
                            return _dealInOrEx(sendConfig, ex, true);
                        } else return true;//若无错误发送配置，默认允许
                    } else return false;//若版本配置表达式值为false，则不处理
                } else return true;//若无版本配置
            } catch (JSONException ee) {
                // Malformed JSON falls back to sending the report.
                ee.printStackTrace();
                return true;
            }
        } else if(errorRecTactics.matches("^ex\\[.*?]$") || errorRecTactics.matches("^in\\[.*?]$")){
            return _dealInOrEx(errorRecTactics,ex,true);
        } else return true;
    }

    /**
     * defOp is overwritten in both matched branches, so the passed value is returned only when the
     * text is neither form, such as a sendConfig of another shape.
     */
    private static boolean _dealInOrEx(String errorRecTactics,Throwable ex,boolean defOp){
        if(errorRecTactics.matches("^ex\\[.*?]$")) {
            defOp = true;
            // substring(3, length-1) strips "ex[" and "]"; "ex[java.io.IOException]" blocks
            // exactly that class, since getClass().equals does not match subclasses. Names after a
            // comma keep any leading space, and a name Class.forName cannot load is ignored.
            String exp = errorRecTactics.substring(3, errorRecTactics.length() - 1).trim();
            String[] classes = exp.split(",");
            for(String cls : classes){
                try {
                    if(ex.getClass().equals(Class.forName(cls))) {
                        defOp = false;
                        break;
                    }
                } catch (ClassNotFoundException e1) {
                }
            }
        } else if(errorRecTactics.matches("^in\\[.*?]$")) {
            // Mirror of the deny-list: sending is allowed only when the exception's exact class is
            // listed.
            defOp = false;
            String exp = errorRecTactics.substring(3, errorRecTactics.length() - 1).trim();
            String[] classes = exp.split(",");
            for(String cls : classes){
                try {
                    if(ex.getClass().equals(Class.forName(cls))) {
                        defOp = true;
                        break;
                    }
                } catch (ClassNotFoundException e1) {
                }
            }
        }

        return defOp;
    }

}
