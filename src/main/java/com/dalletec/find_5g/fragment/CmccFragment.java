/*
 * Shows a fixed HTTPS page in an AgentWeb once the process-wide MainApp.location flag is true or a
 * location grant arrives. onViewCreated binds the views, then checkPermission either builds the
 * page at once or shows TV_refresh, whose click runs checkLocation to request fine location
 * through XXPermissions. A full grant sets MainApp.location, stores the SP_PERMISSION preference,
 * posts the string "hasLocation" on the default EventBus and calls initWeb. When onMessageEvent
 * receives that string, it also hides TV_refresh and calls initWeb. Resume, pause and destroy are
 * forwarded to the AgentWeb in mAgentWeb whenever one exists.
 */
package com.dalletec.find_5g.fragment;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hhw.da.core.DaStar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebViewClient;
import com.kongzue.dialogx.dialogs.PopNotification;
import com.dalletec.find_5g.MainApp;
import com.dalletec.find_5g.R;
import com.dalletec.find_5g.privacy.SPUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CmccFragment extends BaseFragment {
    private View rootView;
    private TextView TV_mobile;
    private RelativeLayout rl_top;
    private TextView TV_refresh;
    /**
     * Preference key, with the same literal as the sibling fragments. checkLocation returns early
     * once it is true. It is written on a full grant, on a denial and on either outcome of
     * onRequestPermissionsResult, but not on a partial grant.
     */
    private String SP_PERMISSION = "sp_permission";
    PopNotification popNotification;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;
    private boolean firstlogin = true;
    private boolean dontAsk = false;
    /**
     * Null until initWeb first runs. The lifecycle overrides check for null because the view can
     * exist with no page while TV_refresh is showing instead.
     */
    protected AgentWeb mAgentWeb;

    /**
     * Handed to AgentWeb in initWeb. It keeps link navigation inside the same WebView and strips
     * page elements after each load.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Loading the requested URL here and returning true keeps every link inside this
            // WebView rather than leaving the decision to the default handling.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each javascript: load removes the first element of the named class. If a page lacks
            // it, only that one script fails at the [0] lookup, and the next ones still run.
            // getElementsByClassName ignores the leading space in ' anchorBL'.
            view.loadUrl("javascript:document.getElementsByClassName('location_downLoad')[0].remove();");
            view.loadUrl("javascript:document.getElementsByClassName('location_tishiKuangNew')[0].remove();");
            view.loadUrl("javascript:document.getElementsByClassName(' anchorBL')[0].remove();");
            super.onPageFinished(view, url);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = getActivity().getLayoutInflater().
                inflate(R.layout.fragment_agnetweb, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Must come after initView: checkPermission touches TV_refresh, and initWeb needs rl_top
        // as the AgentWeb parent.
        checkPermission();
        DaStar.get().getDaBlsAd(getActivity(), "hight", 90, "containerid", "ad_banner_cmcc");
    }

    public void initView(View view) {
        TV_refresh = view.findViewById(R.id.TV_refresh);
        TV_mobile = view.findViewById(R.id.TV_mobile);
        TV_mobile.setText("移动");

        rl_top = view.findViewById(R.id.rl_top);
    }

    /**
     * Every call creates a new AgentWeb in rl_top and reassigns mAgentWeb, so the lifecycle
     * overrides only reach the latest one.
     */
    private void initWeb() {
        mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent(rl_top, -1, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件
                .useDefaultIndicator(-1, 3)//设置进度条颜色与高度，-1为默认颜色，高度为3
                .setWebViewClient(mWebViewClient)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)//严格模式
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)//参数1是错误显示的布局，参数2点击刷新控件ID -1表示点击任意位置刷新
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .interceptUnkownUrl() //拦截找不到相关页面的Scheme
                .createAgentWeb()//创建AgentWeb
                .ready()//设置 WebSettings
                .go("https://app.10086.cn/leadeon-cmcc-static/v2.0/pages/service/hallMap/location_list.html");//WebView载入该url地址的页面并显示。
    }

    private void checkLocation() {
        dontAsk = (boolean) SPUtil.get(getActivity(), SP_PERMISSION, false);
        if (dontAsk) {
            return;
        }
        popNotification = PopNotification.build();
        popNotification.setMessage("用于获取设备的位置信息，查看信号覆盖信息")
                .noAutoDismiss()
                .show();
        XXPermissions.with(getActivity())
                .permission(Permission.ACCESS_FINE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        popNotification.dismiss();
                        // A partial grant changes nothing stored: MainApp.location, the preference
                        // and the page stay as they were, so TV_refresh remains and a later tap
                        // asks again.
                        if (!allGranted) {
                            Toast.makeText(getContext(), "获取部分权限成功，但部分权限未正常授予", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The process-wide flag lets later checkPermission calls in any fragment
                        // reading it load straight away. The "hasLocation" post tells subscribed
                        // fragments to load their pages now.
                        MainApp.location = true;
                        EventBus.getDefault().post("hasLocation");
                        SPUtil.put(getActivity(), SP_PERMISSION, true);
                        initWeb();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        popNotification.dismiss();
                        // A denial is stored as well, so every later tap returns early in
                        // checkLocation and the user is not prompted from here again while the
                        // preference holds.
                        SPUtil.put(getActivity(), SP_PERMISSION, true);
                        dontAsk = true;
                        if (doNotAskAgain) {
                            Toast.makeText(getContext(), "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "获取权限失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void checkPermission() {
        if (!MainApp.location) {
            TV_refresh.setVisibility(View.VISIBLE);
            TV_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkLocation();
                }
            });

        } else {
            initWeb();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled here. The check reads grantResults[0] and [1], so it
        // depends on that request carrying at least two permissions; other codes go straight to
        // super.
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                initWeb();
                SPUtil.put(getActivity(), SP_PERMISSION, true);
                MainApp.location = true;
                EventBus.getDefault().post("hasLocation");
            } else {
                // A refusal shows TV_refresh again but still stores the preference, which makes
                // later checkLocation calls return without prompting.
                TV_refresh.setVisibility(View.VISIBLE);
                SPUtil.put(getActivity(), SP_PERMISSION, true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread, so it can touch TV_refresh and build the AgentWeb directly;
     * strings other than "hasLocation" are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        Log.d("onMessageEvent", message);
        if (message.equals("hasLocation")) {
            TV_refresh.setVisibility(View.GONE);
            initWeb();
        }
    }
}
