/*
 * Shows a given list of products in a bottom-anchored dialog that is as wide as the screen and 60%
 * as tall. The list passed in goes straight to the adapter. Tapping an item opens its link through
 * openLink and then calls the ProductSelectListener. setListener must have been called before any
 * tap, because the listener is called without a check.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.MallBean;
import com.android.dk.simple.recycleview.MallProductAdapter;
import com.andview.refreshview.XRefreshView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义对话框
 */
public class MallDialog extends Dialog {
    Context context;
    RecyclerView productList;
    XRefreshView refreshView;
    private MallProductAdapter adapter;
    LinearLayoutManager layoutManager;

    public MallDialog(Context context, List<MallBean> products, int theme) {
        super(context, theme);
        new ArrayList<>();
        this.context = context;
        // Must be set before initViews, which passes it to the adapter.
        this.products = products;

        setContentView(R.layout.activity_mall);

        Window window = getWindow();
        Display d = window.getWindowManager().getDefaultDisplay();  // 获取屏幕宽、高用
        WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值
        // On a 1920 px tall screen the dialog is (int)(1920 * 0.6) = 1152 px high, and its width
        // is the full display width.
        p.height = (int) (d.getHeight() * 0.6);   // 高度设置为屏幕的0.6
        p.width = d.getWidth();    // 宽度设置为全屏

        window.setAttributes(p);     //设置生效

        window.setGravity(Gravity.BOTTOM);
        initViews();


    }

    private void initViews() {
        refreshView = (XRefreshView) findViewById(R.id.xrefreshview);
        refreshView.setPullLoadEnable(true);
        productList = (RecyclerView) findViewById(R.id.rv_list);
        productList.setHasFixedSize(true);
        adapter = new MallProductAdapter(context, products);
        // Each tap opens the item's url and then notifies the listener; the title and index are
        // not used.
        adapter.setItemClickListener((title, url, index) -> {

            openLink("", url);
            listener.onProductSelected();
        });
        layoutManager = new LinearLayoutManager(context);
        productList.setLayoutManager(layoutManager);
        productList.setAdapter(adapter);

        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
        // These two calls come last and take effect, so pull-to-refresh and pull-to-load both end
        // up disabled. The list shows only the products it was given.
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);

        productList.addItemDecoration(new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL));
        // Both callbacks only call the base class.
        refreshView.setOnRecyclerViewScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    /**
     * 打开链接
     */

    public void openLink(String appName, String uri) {
        // If one particular package is installed, the VIEW intent is started directly and the
        // system picks the handler. Otherwise the user is offered a chooser titled with
        // open_link_via.
        boolean isInstalled = isAppInstalled(context, "com.taobao.taobao");

        if (isInstalled) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(uri);
            intent.setData(content_url);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            final Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.open_link_via));
            context.startActivity(chooserIntent);
        }
    }

    /**
     * 判断应用是否安装
     *
     * @param context     context
     * @param packageName packageName
     * @return isAppInstalled
     */
    public boolean isAppInstalled(final Context context, final String packageName) {
        // A null or empty package name counts as not installed.
        if (packageName == null || "".equals(packageName))
            return false;

        try {
            // GET_UNINSTALLED_PACKAGES also matches packages that were removed with their data
            // kept. A NameNotFoundException means the package is not installed.
            context.getPackageManager()
                    .getApplicationInfo(
                            packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES
                    );
            return true;
        } catch (final PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     *
     * 购买回调
     */
    public interface  ProductSelectListener {
        /**
         * Called after the link for a tapped product has been opened.
         */
        void onProductSelected();
    }
    private ProductSelectListener listener;
    public void setListener(ProductSelectListener listener) {
        this.listener = listener;
    }


    private List<MallBean> products;
}
