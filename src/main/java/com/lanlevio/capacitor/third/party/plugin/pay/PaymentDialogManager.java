package com.lanlevio.capacitor.third.party.plugin.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlevio.capacitor.third.party.callback.ThirdResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付对话框管理类：处理支付流程、交互和结果回调
 */
public class PaymentDialogManager {

    private static final String TAG = "PaymentDialog";

    // 单例实例
    private static final PaymentDialogManager instance = new PaymentDialogManager();
    /**
     * These fields point only at the most recent dialog, until it is dismissed. Each
     * showPaymentDialog call replaces them, and handleWeChatH5Payment loads into currentWebView.
     */
    private WebView currentWebView; // 当前持有的WebView引用
    private AlertDialog currentDialog; // 当前显示的对话框引用

    /**
     * 获取支付对话框管理器单例
     * @return PaymentDialogManager实例
     */
    public static PaymentDialogManager getInstance() {
        return instance;
    }


    /**
     * 显示支付对话框
     * @param context 上下文
     * @param paymentUrl 支付链接
     * @param referer referer值
     */
    public void showPaymentDialog(Activity context, String paymentUrl, String referer,ThirdResult thirdResult) {
        // Every outcome is sent through thirdResult.success; the "result" flag and resultState
        // tell the cases apart: 0 when the payment app was launched (not when payment finished), 1
        // failed, 2 closed by the user.
        showPaymentDialog(context, paymentUrl, referer, new IPaymentCallback() {
            @Override
            public void onPaymentSuccess() {
                Map<String, Object> result = new HashMap<>();
                result.put("result", true);
                result.put("resultState", 0);
                result.put("resultMsg",  "发起支付成功");
                thirdResult.success(result);
            }

            @Override
            public void onPaymentFailed(String message) {
                Map<String, Object> result = new HashMap<>();
                result.put("result", false);
                result.put("resultState", 1);
                result.put("resultMsg",  message);
                thirdResult.success(result);
            }

            @Override
            public void onPaymentClosed() {
                Map<String, Object> result = new HashMap<>();
                result.put("result", false);
                result.put("resultState", 2);
                result.put("resultMsg",  "用户取消支付");
                thirdResult.success(result);
            }
        });
    }


    /**
     * 显示支付对话框
     * @param context 上下文
     * @param paymentUrl 支付链接
     * @param referer referer值
     */
    public void showPaymentDialog(Activity context, String paymentUrl, String referer,IPaymentCallback callback) {
        // A null referer keeps whatever an earlier call stored, or the default below.
        if (referer != null) {
            this.mReferer = referer;
        }

        // 创建弹窗布局
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        // 主布局容器 FrameLayout
        FrameLayout mainFrameLayout = new FrameLayout(context);
        mainFrameLayout.setBackgroundColor(Color.WHITE);

        // 主布局容器 linerLayout
        LinearLayout mainLinearLayout = new LinearLayout(context);
        mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mainLinearLayout.setBackgroundColor(Color.WHITE);;
        mainLinearLayout.setGravity(Gravity.CENTER);


        // 计算弹框尺寸
        int dialogWidth = (int) (screenWidth * 0.8f); // 宽度为屏幕宽度的80%
        // Example: on a 1080 px-wide screen at density 3, the dialog is 864 px wide and 168 dp =
        // 504 px tall.
        int dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 168, displayMetrics); // 168dp

        FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(dialogWidth,dialogHeight);
        mainLayoutParams.gravity = Gravity.CENTER;
        mainLinearLayout.setLayoutParams(mainLayoutParams);

        // 创建进度条
        ProgressBar progressBar = new ProgressBar(context);
        // These are raw pixels, not dp, so the spinner looks smaller on denser screens.
        LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(80,80);
        progressBar.setIndeterminate(true); // 设置为不确定模式

        // 添加提示文字
        TextView textView = new TextView(context);
        textView.setText("发起安全支付中...");
        textView.setTextSize(16); // 设置文字大小，单位为sp
        textView.setTextColor(0xFF333333); // 设置文字颜色
        textView.setGravity(Gravity.CENTER);

        // 计算15dp的topMargin
        int topMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);

        // 使用 FrameLayout.LayoutParams 来控制文字位置
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER; // 居中显示
        textLayoutParams.topMargin = topMarginPx; // 设置顶部边距为15dp
        //添加进度条
        mainLinearLayout.addView(progressBar,progressLayoutParams);
        // 添加提示文字
        mainLinearLayout.addView(textView, textLayoutParams);


        // 关闭按钮 ImageButton
        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackground(null); // 移除背景，使其透明
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE); // 确保图标适应按钮大小
        closeButton.setContentDescription("关闭"); // 无障碍访问支持
        // Because the dialog is not cancelable, this button is the user's only way out, and it
        // appears only after the delayed post below.
        closeButton.setVisibility(View.INVISIBLE); // 初始隐藏

        int closeButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
        FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(closeButtonSize,closeButtonSize);
        closeButtonLayoutParams.gravity = Gravity.TOP | Gravity.END;
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        closeButtonLayoutParams.topMargin = topMargin;
        closeButtonLayoutParams.rightMargin = rightMargin;


        // 创建WebView
        WebView webView = new WebView(context);
        // A 1×1 WebView still loads the page and runs its scripts, but the user sees only the
        // spinner and text.
        webView.setLayoutParams(new FrameLayout.LayoutParams(1, 1)); // 设置为1像素
        mainLinearLayout.addView(webView);

        mainFrameLayout.addView(mainLinearLayout);
        mainFrameLayout.addView(closeButton,closeButtonLayoutParams);

        // 创建AlertDialog
        AlertDialog paymentDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_NoActionBar)
                .setView(mainFrameLayout)
                .setCancelable(false)
                .create();

        Window window = paymentDialog.getWindow();
        if (window != null) {
            // The transparent window background leaves only the white layout visible, and the
            // width matches the 80% content width.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 设置弹框的宽度为屏幕宽度的80%，高度为内容高度
            layoutParams.width = dialogWidth;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }

        // 关闭按钮点击
        closeButton.setOnClickListener(view -> {
            // The callback fires before dismiss; dismiss then triggers the listener below, which
            // destroys the WebView.
            callback.onPaymentClosed();
            paymentDialog.dismiss();
        });

        // 保存当前引用
        currentWebView = webView;
        currentDialog = paymentDialog;
        // Once the dialog is dismissed, its WebView is destroyed and the manager lets go of it.
        paymentDialog.setOnDismissListener(dialog -> {
            webView.destroy();
            // The identity check stops the dismissal of an older dialog from clearing references
            // to a newer one that replaced it.
            if (currentDialog == paymentDialog) {
                currentWebView = null;
                currentDialog = null;
            }
        });

        // The client is attached before any load, so the first navigation already goes through the
        // scheme handling.
        configureWebView(webView,context, paymentUrl, paymentDialog, callback);
        paymentDialog.show();
        try {
            // A string containing "alipay" is rendered as HTML markup on a blank base, not
            // fetched; any other string is requested as a URL with the stored Referer header.
            if (paymentUrl.contains("alipay")) {
                webView.loadDataWithBaseURL("about:blank", paymentUrl, "text/html", "utf-8", null);
            } else {
                HashMap<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", mReferer); // Referer值
                webView.loadUrl(paymentUrl, extraHeaders);
            }

            // 延迟显示关闭按钮（20秒后显示）
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (closeButton != null && currentDialog != null && currentDialog.isShowing()) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, 20000);


        } catch (Exception e) {
            // A failed load reports failure, and dismissing also destroys the WebView through the
            // listener.
            callback.onPaymentFailed("支付页面加载失败");
            paymentDialog.dismiss();
        }
    }

    // 是否第一次访问微信支付的H5
    boolean firstVisitWXH5PayUrl = true;

    /**
     * Used until a call passes a non-null referer; after that the last one given stays in use.
     */
    String mReferer = "https://web.example";

    /**
     * 配置WebView
     */
    private void configureWebView(WebView webView, Context context,String paymentUrl,
                                  AlertDialog paymentDialog, IPaymentCallback callback) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // 允许混合内容
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Scheme URLs that reach page start go to the same handler; its return value is
                // ignored here.
                if (url.contains("weixin://") || url.contains("alipays://")) {
                    handlePaymentScheme(context,url, callback, paymentDialog);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. Only http(s) pages
                // outside wx.tenpay.com, and the injected script's navigation, return false and
                // load normally.
                return handlePaymentScheme(context,url, callback, paymentDialog);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时终止加载
                handler.cancel();
            }

        });
    }

    /**
     * 处理支付协议跳转
     */
    private boolean handlePaymentScheme(Context context,String url, IPaymentCallback callback, AlertDialog paymentDialog) {
        // 微信支付
        if (url.startsWith("weixin://")) {
            // A missing app shows a toast, reports failure and dismisses; returning true stops the
            // WebView from trying to load the scheme itself.
            if (!isAppInstalled(context,"com.tencent.mm")) {
                Toast.makeText(context, "未安装微信", Toast.LENGTH_LONG).show();
                callback.onPaymentFailed("未安装微信");
                paymentDialog.dismiss();
                return true;
            }
            launchExternalApp(context,url, callback, paymentDialog);
            return true;
        }
        // 支付宝支付
        else if (url.startsWith("alipays://") || url.startsWith("alipay")) {
            if (!isAppInstalled(context,"com.eg.android.AlipayGphone")) {
                Toast.makeText(context, "未安装支付宝", Toast.LENGTH_LONG).show();
                callback.onPaymentFailed("未安装支付宝");
                paymentDialog.dismiss();
                return true;
            }
            launchExternalApp(context,url, callback, paymentDialog);
            return true;
        }
        // 微信H5支付
        else if (url.startsWith("http")) {
            // handleWeChatH5Payment loads this link itself and returns true, except for the
            // injected script's navigation on 4.4.3 and 4.4.4, which the WebView follows.
            if (url.contains("wx.tenpay.com")) {
                return handleWeChatH5Payment(url,context, paymentDialog);
            }
            // Any other http(s) page loads normally in the WebView.
            return false;
        }
        // 其他不支持的协议
        else {
            // Any other scheme, such as a tel: link, ends the payment as a failure and closes the
            // dialog.
            Toast.makeText(context, "不支持的支付协议", Toast.LENGTH_SHORT).show();
            callback.onPaymentFailed("不支持的支付协议");
            paymentDialog.dismiss();
            return true;
        }
    }

    /**
     * 处理微信H5支付
     */
    private boolean handleWeChatH5Payment(String url, Context context, AlertDialog paymentDialog) {
        // On 4.4.3 and 4.4.4, the first visit navigates via an injected script whose page has
        // mReferer as its base URL. The script's own navigation is then loaded by the WebView,
        // and the flag is set back for the next payment.
        if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
            if (firstVisitWXH5PayUrl) {
                // Example: the first visit loads this script and returns true, setting the flag to
                // false; the script's own navigation to the same URL then finds it false, returns
                // false so the WebView loads it, and resets the flag to true.
                String data = "<script>window.location.href=\"" + url + "\";</script>";
                currentWebView.loadDataWithBaseURL(mReferer, data, "text/html", "utf-8", null);
                firstVisitWXH5PayUrl = false;
                return true;
            }
            firstVisitWXH5PayUrl = true;
            return false;
        } else {
            // 使用extraHeaders reload页面
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", mReferer); // Referer值
            // The page is reloaded into currentWebView with an explicit Referer, and true is
            // returned so the original navigation is dropped in favour of this load.
            currentWebView.loadUrl(url, extraHeaders);
        }
        return true;
    }

    /**
     * 启动外部应用
     */
    private void launchExternalApp(Context context,String url, IPaymentCallback callback, AlertDialog paymentDialog) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Success here only means an app accepted the VIEW intent; the dialog closes before
            // success is reported.
            context.startActivity(intent);
            paymentDialog.dismiss();
            callback.onPaymentSuccess();

        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught; any other exception from startActivity
            // propagates.
            callback.onPaymentFailed("无法启动支付应用");
            paymentDialog.dismiss();
        }
    }

    /**
     * 检查应用是否安装
     */
    private boolean isAppInstalled(Context context,String packageName) {
        try {
            // Flag 0 asks for no extra package details; the call only serves to test whether the
            // package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



}
