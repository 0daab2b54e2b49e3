/*
 * Shows a fixed HTTPS page in an AgentWeb once the process-wide MainApp.location flag is true,
 * using the same permission flow as the other AgentWeb fragment. onViewCreated binds the views and
 * runs checkPermission, which builds the page or shows TV_refresh. A tap runs checkLocation, and a
 * full grant sets the flag, stores SP_PERMISSION, posts "hasLocation" on the default EventBus and
 * calls initWeb. onMessageEvent reacts to that string by hiding TV_refresh and building the page.
 * onDestroyView forwards destruction to the current AgentWeb before unregistering from the bus.
 */
package com.dalletec.find_5g.fragment;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class CtccFragment extends BaseFragment {
    private View rootView;
    private TextView TV_mobile;
    private WebView wv_browser;
    private ProgressBar mProgressBar;
    private RelativeLayout rl_top;
    private TextView TV_refresh;
    /**
     * Same preference key literal as the sibling fragments; once it is true, checkLocation returns
     * without asking. It is set on a full grant and on a denial, never on a partial grant.
     */
    private String SP_PERMISSION = "sp_permission";
    PopNotification popNotification;
    /**
     * Reloaded from the preference at the start of each checkLocation, so onDenied's assignment
     * matters only until the next call.
     */
    private boolean dontAsk = false;
    protected AgentWeb mAgentWeb;


    /**
     * onPageStarted does nothing and onPageFinished only calls super. shouldOverrideUrlLoading is
     * not overridden, so links and page content stay as AgentWeb's own client handles them.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().
                inflate(R.layout.fragment_ctcc, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Must follow initView, because checkPermission uses TV_refresh and initWeb places the web
        // view inside rl_top.
        checkPermission();
        DaStar.get().getDaBlsAd(getActivity(), "hight", 90, "containerid", "ad_banner_ctcc");
    }

    public void initView(View view) {
        TV_refresh = view.findViewById(R.id.TV_refresh);
        TV_mobile = view.findViewById(R.id.TV_mobile);
        TV_mobile.setText("电信");

        rl_top = view.findViewById(R.id.rl_top);
    }

    /**
     * Builds a fresh AgentWeb inside rl_top each time and replaces mAgentWeb without destroying
     * the previous one, so only the newest receives the lifecycle calls below.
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
                .go("https://www.189.cn/client/wap/wapproject/wapclient/telefivemap/telefivemap_hot.html");//WebView载入该url地址的页面并显示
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
                        // A partial grant stores nothing, so TV_refresh stays and another tap can
                        // ask again.
                        if (!allGranted) {
                            Toast.makeText(getContext(), "获取部分权限成功，但部分权限未正常授予", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Setting the flag first means any later checkPermission reading it loads
                        // directly. The post lets subscribed fragments load their pages without
                        // another tap.
                        MainApp.location = true;
                        EventBus.getDefault().post("hasLocation");
                        SPUtil.put(getActivity(), SP_PERMISSION, true);
                        initWeb();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        popNotification.dismiss();
                        // Denials are stored, so later taps return early in checkLocation and do
                        // not prompt again while the preference holds.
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
        // The flag is process-wide, so a grant made through another fragment that sets it lets
        // this one load at once on its next view creation.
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
        // Only code 100 is handled, and both grantResults[0] and [1] are read, so that request
        // must carry at least two permissions; other codes go to super unchanged.
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                initWeb();
                SPUtil.put(getActivity(), SP_PERMISSION, true);
                MainApp.location = true;
                EventBus.getDefault().post("hasLocation");
            } else {
                TV_refresh.setVisibility(View.VISIBLE);
                SPUtil.put(getActivity(), SP_PERMISSION, true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        // Skipped until initWeb has run, as when location has not been granted yet.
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
        // Unregistering here stops onMessageEvent, which touches TV_refresh, once the view is torn
        // down.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so it may change TV_refresh and create the AgentWeb directly;
     * other strings are only logged.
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
