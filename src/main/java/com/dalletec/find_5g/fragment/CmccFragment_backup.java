/*
 * Loads a fixed HTTPS page into the layout's plain WebView, with its own progress bar and
 * geolocation answers instead of AgentWeb. onCreateView binds the views and runs checkPermission,
 * which asks the platform whether fine or coarse location is held. With either, initData
 * configures and loads the WebView; otherwise TV_refresh is shown and its click runs
 * checkLocation. No process-wide flag or EventBus post is involved, and the permission outcome is
 * kept only in the SP_PERMISSION preference. MyWbChromeClient moves mProgressBar with load
 * progress and allows page geolocation only for the page's own scheme and host.
 */
package com.dalletec.find_5g.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.hhw.da.core.DaStar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialogx.dialogs.PopNotification;
import com.dalletec.find_5g.R;
import com.dalletec.find_5g.privacy.SPUtil;

import java.util.List;

public class CmccFragment_backup extends Fragment {
    private View rootView;
    private TextView TV_mobile;
    private WebView wv_browser;
    private ProgressBar mProgressBar;
    private TextView TV_refresh;
    private String SP_PERMISSION = "sp_permission";
    PopNotification popNotification;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;
    /**
     * Used both to load the page and, in isHallMapOrigin, as the reference for which origins may
     * use geolocation, so changing it moves that allowance too.
     */
    private static final String HALL_MAP_URL = "https://app.10086.cn/leadeon-cmcc-static/v2.0/pages/service/hallMap/location_list.html";
    private boolean firstlogin = true;
    private boolean dontAsk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaStar.get().getDaBlsAd(getActivity(), "hight", 90, "containerid", "ad_banner_cmcc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().
                inflate(R.layout.fragment_cmcc, container, false);
        initView();
        checkPermission();
        return rootView;
    }

    public void initView() {
        TV_refresh = rootView.findViewById(R.id.TV_refresh);
        TV_mobile = rootView.findViewById(R.id.TV_mobile);
        TV_mobile.setText("移动");

        wv_browser = rootView.findViewById(R.id.wv_browser_cmcc);
        mProgressBar = rootView.findViewById(R.id.progressBar);
    }

    /**
     * Hides TV_refresh and finishes every setting and client before the final loadUrl, so the
     * first request already uses them.
     */
    public void initData() {
        TV_refresh.setVisibility(View.GONE);
        // JavaScript is needed for the removal scripts in onPageFinished. Geolocation must be
        // enabled for the page's location requests to reach MyWbChromeClient.
        wv_browser.getSettings().setJavaScriptEnabled(true);
        wv_browser.getSettings().setGeolocationEnabled(true);
        wv_browser.getSettings().setUseWideViewPort(true); //支持 viewport 宽度设置
        wv_browser.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        wv_browser.getSettings().setDomStorageEnabled(true);//开启 DOM storage API 功能
        wv_browser.setWebChromeClient(new MyWbChromeClient());
        String dir = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        wv_browser.getSettings().setGeolocationDatabasePath(dir);
        wv_browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存,只从网络获取数据.
        wv_browser.setWebViewClient(new WebViewClient() {
            // 打开其它页面时，WebView仍在当前页面显示，而不是打开浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // 在页面加载结束后
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each script removes the first element with that class. When none exists, only
                // that script fails, and getElementsByClassName ignores the leading space in '
                // anchorBL'.
                view.loadUrl("javascript:document.getElementsByClassName('location_downLoad')[0].remove();");
                view.loadUrl("javascript:document.getElementsByClassName('location_tishiKuangNew')[0].remove();");
                view.loadUrl("javascript:document.getElementsByClassName(' anchorBL')[0].remove();");
                super.onPageFinished(view, url);
            }
        });
        wv_browser.loadUrl(HALL_MAP_URL);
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
                        if (!allGranted) {
                            Toast.makeText(getContext(), "获取部分权限成功，但部分权限未正常授予", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Unlike the AgentWeb fragments, a grant here only stores the preference
                        // and loads the page; no process-wide flag is set and no event is posted.
                        SPUtil.put(getActivity(), SP_PERMISSION, true);
                        initData();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        popNotification.dismiss();
                        // Denial is stored too, so later taps return early in checkLocation
                        // without prompting.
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
        // The prompt path runs only when neither fine nor coarse location is held, so coarse
        // access alone is enough to load the page directly.
        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TV_refresh.setVisibility(View.VISIBLE);
            TV_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkLocation();
                }
            });
        } else {
            initData();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // Reads grantResults[0] and [1], so this branch relies on the request with code 100
            // covering at least two permissions.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                initData();
                SPUtil.put(getActivity(), SP_PERMISSION, true);
            } else {
                TV_refresh.setVisibility(View.VISIBLE);
                SPUtil.put(getActivity(), SP_PERMISSION, true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Runs even when no page was loaded, because wv_browser is bound from the layout whatever
        // the permission state.
        wv_browser.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        wv_browser.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        wv_browser.destroy();
        super.onDestroyView();
    }

    private class MyWbChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //更新进度条
            if (newProgress == 100) {
                // At 100 the bar is hidden, and the next value below 100 shows it again and sets
                // its progress. So the sequence 40, 100, 10 shows the bar at 40, hides it, then
                // shows it at 10.
                mProgressBar.setVisibility(View.GONE);//加载完网页进度条消失
            } else {
                if (mProgressBar.getVisibility() == View.GONE) {//开始加载网页时显示进度条
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(newProgress);//设置进度值
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Allows access only when isHallMapOrigin matches. Retain is false, so the WebView
            // asks again on the next request from that origin rather than remembering the answer.
            callback.invoke(origin, isHallMapOrigin(origin), false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        private boolean isHallMapOrigin(String origin) {
            if (origin == null) {
                return false;
            }
            Uri requested = Uri.parse(origin);
            Uri hallMap = Uri.parse(HALL_MAP_URL);
            // Compares scheme and host ignoring case, and ignores path and port. An upper-case
            // host over https passes, while an http origin fails. A null scheme or host from
            // Uri.parse makes equalsIgnoreCase return false.
            return hallMap.getScheme().equalsIgnoreCase(requested.getScheme())
                    && hallMap.getHost().equalsIgnoreCase(requested.getHost());
        }
    }
}
