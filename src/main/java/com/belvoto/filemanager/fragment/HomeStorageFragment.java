/*
 * Hosts the file browser page: a path bar, a list/grid toggle, a pull-to-refresh wrapper, a top
 * ad, and one child container that shows either a local file list or a cloud list. navigateTo
 * opens local folders by creating a new file list child or refreshing the existing one, while
 * showCloudList always swaps in a new cloud list child, and the inCloudMode flag decides which
 * branch refresh, the mode toggle, back presses and path bar clicks take. Real paths are shown in
 * the bar with each storage root replaced by its label, and navigateToPath maps those labels back
 * to real roots. A target requested before the host activity exists waits in pendingPath until
 * loadStorageRoots opens it. loadStorageRoots reads storage capacities and passes them to the
 * activity through handler messages.
 */
package com.belvoto.filemanager.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.onegogo.clouddisk.domain.model.CloudFile;
import com.onegogo.trade.widget.AdMiniView;
import com.thanos.diskclean.R;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.filemanager.widget.FilePathIndicator;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseFragment;
import unnamed.CloudAuth;
import unnamed.CloudListFragment;
import unnamed.FeatureConfig;
import unnamed.FileItem;
import unnamed.FileListFragment;
import android.support.v4.app.FragmentTransaction;
import unnamed.IconTinter;
import unnamed.IconLoader;
import unnamed.MainHandler;
import unnamed.PrefsUtil;
import unnamed.SelectedPathsHolder;
import unnamed.AccountHelper;
import unnamed.StorageInfo;
import unnamed.StorageItem;

/**
 * The fragment is its own handler callback for storage messages, click listener for the mode
 * button, listener for cloud list events, and receiver of path bar clicks.
 */
public class HomeStorageFragment extends BaseFragment
        implements
        Handler.Callback,
        View.OnClickListener,
        CloudListFragment.Listener,
        FilePathIndicator.OnPathClickListener {

    /*
    根目录布局的选中状态：true：列表 false：网格
     */
    private View listModeButton;//列表和网格切换的按钮

    /**
     * Static, so every instance in the process shares one list/grid choice; onCreate replaces it
     * only when saved state holds a value.
     */
    public static boolean isListMode = true;
    /**
     * Written in this class only by onCreate, from the "sorter" key of saved state.
     */
    public static int sortMode;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * 内置存储
     */
    private StorageInfo internalStorage;
    /**
     * 外置扩展卡
     */
    private StorageInfo externalStorage;
    /**
     * loadStorageRoots sets this to "cds" when it falls back to the internal root; nothing else in
     * this class reads it.
     */
    protected String storageTag;//当前使用的储存方式

    /**
     * The callback is this fragment, so messages 19 and 20 reach handleMessage; the same handler
     * also runs the delayed resets of the refresh spinner.
     */
    protected MainHandler mainHandler = MainHandler.create(this);
    /**
     * When true and nothing else handles a back press, onBackPressed finishes the activity;
     * navigateToPath clears it once the bar moves to a different path.
     */
    private boolean openedFromLatest = false;
    /**
     * 跳转到待打开的target folder
     */
    private String pendingPath;//在没有跳转到指定fragment之前，先将要打开的路径暂时存下来
    /**
     * Records the last target loadStorageRoots tried to open, whether or not it opened, so a
     * repeat call with the same target does nothing.
     */
    private String lastPath;

    /**是否从侧边栏进入*/
    private boolean fromDrawer;

    //当前显示本地文件列表的子Fragment
    private FileListFragment fileListFragment;
    /**
     * Does nothing until onViewCreated has found the refresh layout.
     */
    public final void setSwipeEnabled(boolean enable) {
        if (null != swipeRefresh) {
            swipeRefresh.setEnabled(enable);
        }
    }

    //导航条
    private FilePathIndicator pathIndicator;

    /**
     * Holds a real file system path, never the labelled form, because refresh, the mode toggle and
     * back navigation reopen it directly.
     */
    public String currentPath;

    private AdMiniView topAd;

    private View topAdDivider;//顶部广告下方的分隔线

    /**
     * Set by showCloudList and cleared at the start of every navigateTo call.
     */
    public boolean inCloudMode;//当前是否显示云端文件列表

    private CloudListFragment cloudFragment;

    /**
     * Set when the cloud entry is tapped while signed out; the next onBackPressed only clears it
     * instead of going up a folder, then falls through to the finish or super logic.
     */
    private boolean skipBackNavigation;//下一次返回时是否跳过返回上一级

    /**
     * 初始化参数等，接收上个界面传递的值
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Saved state wins over the static fields; without it, values left by an earlier instance
        // stay in force.
        super.onCreate(savedInstanceState);

        //根目录布局的选中状态:列表(true)||网格(false)
        isListMode = savedInstanceState != null
                ? savedInstanceState.getBoolean("IS_LIST", isListMode)
                : isListMode;
        //文件列表的排序方式
        sortMode = savedInstanceState != null
                ? savedInstanceState.getInt("sorter", sortMode)
                : sortMode;
        Bundle bundle = getArguments();
        if (bundle != null) {
            //是否从最近使用页面过来
            openedFromLatest = bundle.getBoolean("FromLatestFile", false);
            fromDrawer = bundle.getBoolean("isFromDrawer", false);
        }

        // Storage roots are loaded only while the internal path is empty, so later label mapping
        // and root checks have something to compare against.
        if(TextUtils.isEmpty(SelectedPathsHolder.internalPath)) {
            //加载存储路径
            SelectedPathsHolder.getStoragePaths();
        }
    }

    /**
     * 设置导航条显示的路径
     *
     * @param path 实际路径
     */
    private void updatePathDisplay(CharSequence path) {
        // With internal root "/storage/emulated/0", the path "/storage/emulated/0/Download" shows
        // as "/" + internal label + "/Download". The internal root is tested first, and
        // String.replace swaps every occurrence of the root, not only the prefix.
        currentPath = path.toString();
        String displayPath = currentPath;
        String internalPath = SelectedPathsHolder.internalPath;
        if (!TextUtils.isEmpty(internalPath) &&
                currentPath.startsWith(internalPath)) {
            //显示为内置存储
            displayPath = currentPath.replace(internalPath, "/" + getString(R.string.internal_storage));
        } else {
            String externalPath = SelectedPathsHolder.externalPath;
            if (!TextUtils.isEmpty(externalPath) &&
                    currentPath.startsWith(externalPath)) {
                //显示为外置拓展卡(SD卡)
                displayPath = currentPath.replace(externalPath, "/" + getString(R.string.external_storage));
            }
        }
        //设置页面顶部导航条的路径名
        pathIndicator.setPath(displayPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from a different R class than the strings used elsewhere, so the two
        // resource sets have to stay in step.
        return inflater.inflate(com.explorer.file.manager.exfileexplorer.R.layout.filemanager_file_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        pathIndicator = (FilePathIndicator) root.findViewById(com.explorer.file.manager.exfileexplorer.R.id.pathIndicator);
        pathIndicator.setPathClickListener(this);

        listModeButton = root.findViewById(com.explorer.file.manager.exfileexplorer.R.id.ivListMode);
        listModeButton.setOnClickListener(this);
        // Selected means grid, the inverse of isListMode.
        listModeButton.setSelected(!isListMode);

        //配置pathIndicator布局内容(storage和googledrive)
        if (TextUtils.isEmpty(SelectedPathsHolder.internalPath)) {
            SelectedPathsHolder.getStoragePaths();
        }
        int color = Color.parseColor("#888888");
        // Each storage entry is added only when its root is known. The cloud entry is added only
        // when an account is present, and its path is "/" plus its label, the prefix
        // navigateToPath tests for.
        ArrayList<StorageItem> storageItems = new ArrayList<>();
        String internalPath = SelectedPathsHolder.internalPath;
        if (!TextUtils.isEmpty(internalPath)) {
            storageItems.add(new StorageItem(R.string.internal_storage,IconTinter.tint(context, com.explorer.file.manager.exfileexplorer.R.drawable.icon_sidebar_storage, color), internalPath));
        }
        String externalPath = SelectedPathsHolder.externalPath;
        if (!TextUtils.isEmpty(externalPath)) {
            storageItems.add(new StorageItem(R.string.external_storage ,IconTinter.tint(context, com.explorer.file.manager.exfileexplorer.R.drawable.icon_sidebar_sdcard, color), externalPath));
        }
        if (AccountHelper.hasGoogleAccount(getContext())) {
            storageItems.add(new StorageItem(com.explorer.file.manager.exfileexplorer.R.string.google_drive ,IconTinter.tint(context, com.explorer.file.manager.exfileexplorer.R.drawable.ic_google_drive, color), "/" + getResources().getString(com.explorer.file.manager.exfileexplorer.R.string.google_drive)));
        }
        pathIndicator.setStorageInfo(storageItems);
        //最顶上的广告
        topAd = (AdMiniView) root.findViewById(com.explorer.file.manager.exfileexplorer.R.id.top_ad);
        // The lambda reads topAdDivider only when clicked, after the assignment below has run.
        topAd.setOnCloseClickListener((view) -> {
                topAd.setVisibility(View.GONE);
                topAdDivider.setVisibility(View.GONE);
        });
        topAdDivider = root.findViewById(com.explorer.file.manager.exfileexplorer.R.id.top_ad_divider);
        //下拉刷新页面
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(com.explorer.file.manager.exfileexplorer.R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(cn.tranpus.R.color.primary_color));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // In cloud mode the spinner is stopped after 800 ms whether or not loading has
                // finished. The cloud list is rebuilt from its current folder stack, or from the
                // root if no cloud list exists yet.
                if (inCloudMode) {
                    //若当前显示的是云端模式
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                        }
                    }, 800);
                    if (cloudFragment != null) {
                        showCloudList(cloudFragment.pathStack);
                    } else {
                        showCloudRoot();
                    }
                } else {
                    // A local refresh clears the selection and forces navigateTo, because without
                    // forcing it would skip a path equal to currentPath.
                    hostActivity.clearSelection();
                    navigateTo(new FileItem(currentPath), true);
                }
            }
        });
        // When the view is recreated while a path is already open, the bar is filled at once
        // rather than waiting for the next navigation.
        if (!TextUtils.isEmpty(currentPath))
            updatePathDisplay(currentPath);

        //读取Activity中缓存的内置和外置存储信息
        internalStorage = hostActivity.internalStorageInfo;
        externalStorage = hostActivity.externalStorageInfo;
    }

    /**
     * 刷新当前页面，并同步刷新文件列表
     */
    @Override
    public final void refresh() {
        super.refresh();
        if (null != fileListFragment) {
            fileListFragment.refresh();
        }
    }

    /**
     * 加载存储根目录并打开默认路径
     */
    @Override
    public final void loadStorageRoots() {
        // 首次加载时读取内置和外置存储的容量信息
        if (internalStorage == null) {
            // The first path is taken as internal storage and the second as external. Both sizes
            // are computed as long: 4096-byte blocks times 30,000,000 blocks is 122,880,000,000
            // bytes, far beyond int range, and casting the first operand makes the whole product
            // long. A StatFs failure records zero sizes instead of aborting.
            List<String> storagePaths = SelectedPathsHolder.getStoragePaths();
            int count = storagePaths.size();
            if (count > 0) {
                String internalPath = storagePaths.get(0);//内置存储路径
                if (!TextUtils.isEmpty(internalPath)) {
                    try {
                        android.os.StatFs statFs = new android.os.StatFs(internalPath);
                        internalStorage = new StorageInfo(internalPath, 0,
                                (long) statFs.getBlockSize() * statFs.getBlockCount(),
                                (long) statFs.getAvailableBlocks() * statFs.getBlockSize()
                        );
                    } catch (Exception e) {
                        internalStorage = new StorageInfo(internalPath, 0, 0, 0);
                    }
                }

                if (count > 1) {//若存在第二个路径，且路径非空
                    String externalPath = storagePaths.get(1);
                    if (!TextUtils.isEmpty(externalPath)) {
                        try {
                            android.os.StatFs statFs = new android.os.StatFs(externalPath);
                            externalStorage = new StorageInfo(externalPath, 1,
                                    (long) statFs.getBlockSize() * statFs.getBlockCount(),
                                    (long) statFs.getAvailableBlocks() * statFs.getBlockSize());
                        } catch (Exception e) {
                            externalStorage = new StorageInfo(externalPath, 1, 0, 0);
                        }
                    }
                }
            }
            if (null != internalStorage) {
                // The results reach the activity through queued messages, so handleMessage stores
                // them later. External storage is reported only with a non-zero total, which
                // leaves out a card whose StatFs call failed.
                mainHandler.sendMessage(mainHandler.obtainMessage(19, internalStorage));
            }
            if (null!= externalStorage && externalStorage.totalBytes > 0) {
                mainHandler.sendMessage(mainHandler.obtainMessage(20, externalStorage));
            }
        }

        // With no requested target, the internal root is opened by default.
        if (null != internalStorage && TextUtils.isEmpty(pendingPath)) {
            pendingPath = internalStorage.path;
            storageTag = "cds";
        }

        //当要打开的目录 == 上一次打开的目录，return
        if (!TextUtils.isEmpty(lastPath)
                && lastPath.equals(pendingPath)) {
            return;
        }

        // Open failures are swallowed, and finally records lastPath anyway so the same failing
        // target is not retried on the next call.
        try {
            navigateTo(new FileItem(pendingPath), false);
        } catch (Exception e) {
            //忽略打开失败
        } finally {
            lastPath = pendingPath;
        }
    }

    /**
     * When forced is true, the folder reloads even if it equals currentPath. Before the host
     * activity exists, the path is only stored in pendingPath for loadStorageRoots to open later.
     */
    public final void navigateTo(FileItem fileItem, boolean forced) {
        //更新当前模式为非云模式
        inCloudMode = false;
        if (hostActivity == null || fileItem == null) {
            //若activity未创建，就先记下路径等之后再打开
            if (hostActivity == null && fileItem !=null)
                pendingPath = fileItem.path;
            return;
        }
        String path = fileItem.path;

        // 当路径相同时不再响应，否则会造成多次刷新
        // 全局刷新的除外，即forced为true时
        if (!forced && TextUtils.equals(path, currentPath)) {
            return;
        }

        //若切换到的路径不相同，才刷新
        if (!TextUtils.equals(path, currentPath)) {
            if (!hostActivity.isKeepingSelection()) {
                hostActivity.clearSelection();
            }
        }
        //调用getActivity
        if(getActivity() == null){
            return;
        }
        //用子Fragment显示文件列表
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // A new child is built when there is none or the old one is no longer added, for example
        // after a cloud list replaced it. Otherwise the existing child is reset and refreshed in
        // place with the new item and mode.
        if (fileListFragment == null) {
            fileListFragment = createFileListFragment(fileItem, transaction);
        } else if (!fileListFragment.isAdded()) {
            fileListFragment = createFileListFragment(fileItem, transaction);
        } else {
            fileListFragment.resetState();
            //设置当前模式为列表(true)或网格(false)
            fileListFragment.isListMode = isListMode;
            // The adapter is updated only when the child's view exists; a fresh child takes the
            // mode from its arguments instead.
            if (fileListFragment.isAdded() && fileListFragment.contentView != null) {
                FileListFragment.FileAdapter adapter = fileListFragment.adapter;
                if (adapter != null) {
                    adapter.isListMode = isListMode;
                }
            }
            fileListFragment.fileItem = fileItem;
            fileListFragment.refresh();
        }

        //重设下拉刷新
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 800);

        updatePathDisplay(path);//更新pathIndicator路径

        // The ad is shown only below a storage root (path bar depth above 0) with feature "4"
        // enabled; otherwise a visible ad and its divider are hidden.
        if(canShowTopAd()) {
            showTopAd();
        } else if (topAd.getVisibility() == View.VISIBLE) {
            topAd.setVisibility(View.GONE);
            topAdDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The child reads the item, the drawer flag and the mode from its arguments. Replace removes
     * whatever child held the container, local or cloud. commit runs asynchronously, so the
     * returned child is not yet added when this method returns.
     */
    private FileListFragment createFileListFragment(FileItem fileItem, FragmentTransaction transaction) {
        Bundle args = new Bundle();
        args.putSerializable("path", fileItem);
        args.putBoolean("isFromDrawer", fromDrawer);
        args.putBoolean("IS_LIST", isListMode);

        FileListFragment fileListFragment = new FileListFragment();
        fileListFragment.setArguments(args);

        transaction.replace(com.explorer.file.manager.exfileexplorer.R.id.file_list_content, fileListFragment);//替换Fragment
        transaction.commit();

        return fileListFragment;
    }

    /**
     * Only a FileExplorerActivity that is not finishing loads the ad; the view, divider and values
     * are passed through unchanged.
     */
    public final void showTopAd() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExplorerActivity && !activity.isFinishing()) {
            ((FileExplorerActivity) activity).loadMiniAd(
                            topAd
                            , topAdDivider
                            , "4"
                            , "h_s_t_b_d_c"
                            , "h_s_t_b_d_l_t"
                            , 4090
                            , 4091
                            , 4092
                            , 4093
                            , 4365
                            , 4366);
        }
    }

    /**
     * Requires a live host, a path below a storage root, and the feature flag enabled.
     */
    public final boolean canShowTopAd() {
        return null != hostActivity && !hostActivity.isFinishing()
                && pathIndicator.getDepth() > 0
                && FeatureConfig.getInstance(context).isEnabled("4");
    }

    /**
     * 销毁视图时清理消息、下拉刷新的回调和子视图
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending spinner resets and storage messages are dropped so none runs against a destroyed
        // view.
        mainHandler.removeCallbacksAndMessages(null);

        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        // The listener is detached and the refresh layout is removed from its parent when the view
        // is destroyed.
        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh.removeAllViewsInLayout();
        ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
        if (parent != null) {
            parent.removeView(swipeRefresh);
        }
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        switch (v.getId()) {
            case com.explorer.file.manager.exfileexplorer.R.id.ivListMode:
                // 按钮的选中状态与当前模式相反，因为图标表示要切换到的模式
                listModeButton.setSelected(isListMode);
                isListMode = !isListMode;
                // In cloud mode a new cloud list is built from the current stack so it takes the
                // new mode from its arguments; local mode forces a reload of the same folder.
                if(inCloudMode) {
                    showCloudList(cloudFragment.pathStack);
                } else {
                    navigateTo(new FileItem(currentPath), true);
                }

                // 保存显示模式
                PrefsUtil.put(activity.getApplicationContext(), "files_recycler_is_list", isListMode);
                break;
        }
    }

    /**
     * 处理返回键
     *
     * @return 是否已处理
     */
    @Override
    public final boolean onBackPressed() {
        // Cloud mode first clears a multi-selection, then pops one folder, else defers to super.
        // Local mode first closes an open panel, then consumes the skip flag, else goes up one
        // folder unless at a storage root.
        boolean is_ok_back = false;

        if (inCloudMode && cloudFragment !=null) {//若当前为云端储存页面
            if(cloudFragment.selection != null && cloudFragment.selection.selectedItems.size() > 0) {//若为多选模式
                cloudFragment.selection.clearSelection();
                cloudFragment.selectionBar.setVisibility(View.GONE);
                is_ok_back = true;
            } else if(cloudFragment.pathStack.size() > 0) {//云端目录栈不为空时返回上一级
                String parentId = null;
                if(cloudFragment.pathStack.size() > 0) {//删除当前目录并将其父目录设为当前目录
                    // With stack [A, B], B is removed and the list loads B's parent id, so popping
                    // the last entry loads the parent of the top-level folder.
                    CloudFile current = cloudFragment.pathStack.get(cloudFragment.pathStack.size() - 1);
                    cloudFragment.pathStack.remove(current);
                    parentId = current.getParentId();
                }
                cloudFragment.setFolderId(parentId);
                cloudFragment.loadFiles();
                is_ok_back = true;
            }

            if (is_ok_back) {
                return true;
            }

            return super.onBackPressed();
        }

        //本地：先关闭打开的面板，否则返回当前页面上一级目录
        if (null != hostActivity && !hostActivity.isFinishing()) {
            if (hostActivity.hasOpenPanel()) {
                hostActivity.closePanel();
                is_ok_back = true;
            } else if (skipBackNavigation) {//若当前是需要跳过返回
                skipBackNavigation = false;
            } else {//否则跳转到上一级目录
                // Going up stops at either storage root; an empty currentPath still tries its
                // parent. From "/storage/emulated/0/Download" it moves to the parent FileItem
                // reports, without forcing.
                if(TextUtils.isEmpty(currentPath)
                        || (!currentPath.equals(SelectedPathsHolder.internalPath)
                        && !currentPath.equals(SelectedPathsHolder.externalPath))) {
                    FileItem parent = new FileItem(currentPath).getParent();
                    if (parent != null) {
                        navigateTo(parent, false);
                        is_ok_back = true;
                    }
                }
            }
        }

        if (is_ok_back)
            return true;
        // After opening from recent files, an unhandled back closes the whole activity instead of
        // deferring to super.
        if (openedFromLatest) {//从最近文件进入时直接关闭页面
            hostActivity.finish();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * 将结果转发给文件列表
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        回传的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fileListFragment != null) {
            // Results go to the local file list child even while the cloud list is shown.
            fileListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onPathChanged(String public_path) {
        if (pathIndicator != null) {
            pathIndicator.setPath(public_path);
        }
    }

    @Override
    public final boolean allowsNavigationUp() {
        return true;
    }

    /**
     * 设置页面状态，并同步给文件列表
     * @param visible 状态值
     */
    @Override
    public final void setActive(boolean visible) {
        super.setActive(visible);
        if (fileListFragment != null) {
            fileListFragment.setActive(visible);
        }
    }

    /**
     * 重置文件列表的状态
     */
    @Override
    public final void resetState() {
        if (fileListFragment != null) {
            fileListFragment.resetState();
        }
    }

    /**
     * 处理存储信息的消息
     * @param msg 要处理的事件
     * @return 返回是否处理成功
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Once detached, messages are left unhandled. Message 19 stores internal storage directly,
        // and message 20 goes through the activity's setter.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 19:
                hostActivity.internalStorageInfo = (StorageInfo) msg.obj;
                return true;
            case 20:
                hostActivity.setExternalStorageInfo((StorageInfo) msg.obj);
                return true;
        }
        return false;
    }

    /** 【接口】路径栏跳转 */
    @Override
    public final void navigateToPath(String public_path) {
        // 确保存储路径已加载
        if (TextUtils.isEmpty(SelectedPathsHolder.internalPath)) {
            // A labelled path maps back to a real root: "/" + internal label + "/Download" with
            // root "/storage/emulated/0" becomes "/storage/emulated/0/Download". A label is left
            // as is when its root is unknown.
            SelectedPathsHolder.loadPaths();
        }
        if (public_path.startsWith("/" + getString(R.string.internal_storage))) {
            if (!TextUtils.isEmpty(SelectedPathsHolder.internalPath))
                public_path = SelectedPathsHolder.internalPath + public_path.substring(("/" + getString(R.string.internal_storage)).length());
        } else if (public_path.startsWith("/" + getString(R.string.external_storage))) {
            if (!TextUtils.isEmpty(SelectedPathsHolder.externalPath))
                public_path = SelectedPathsHolder.externalPath + public_path.substring(("/" + getString(R.string.external_storage)).length());
        }
        // The cloud prefix is tested after root mapping. Outside cloud mode, a signed-in user gets
        // the cloud root; a signed-out user gets a back press with the skip flag set. Inside cloud
        // mode, "/" + cloud label + "/Photos" opens "/Photos" in the cloud list.
        if (public_path.startsWith("/" + getString(com.explorer.file.manager.exfileexplorer.R.string.google_drive))) {
            if(!inCloudMode) {
                hostActivity.clearSelection();
                if(CloudAuth.isSignedIn()) {
                    //显示云端根目录
                    showCloudList(null);
                } else {
                    skipBackNavigation = true;
                    hostActivity.onBackPressed();
                }
            } else {
                if(cloudFragment != null) {//已在云端模式时在云端列表内跳转
                    cloudFragment.openPath(public_path.substring(("/" + getString(com.explorer.file.manager.exfileexplorer.R.string.google_drive)).length()));
                }
            }
        } else {
            //路径改变时清除从最近文件进入的标记
            if (!TextUtils.equals(public_path, currentPath) &&
                    openedFromLatest) {
                openedFromLatest = false;
            }
            // A local path picked while the cloud list is shown leaves cloud mode through
            // openPathInList.
            if(inCloudMode) {
                openPathInList(public_path);
            } else {
                navigateTo(new FileItem(public_path), false);
            }
        }
    }

    /**
     * 【接口】其他fragment调用，通过路径跳转到指定目录:打开指定路径目录
     */
    public final void openPath(String target) {
        // A null target is ignored; otherwise this behaves like a path bar click, without forcing.
        if (target == null) {
            return;
        }
        navigateTo(new FileItem(target), false);
    }

    /**
     * Forced because the target may equal currentPath while the cloud list covers the local one;
     * the activity is then moved to page 0.
     */
    public final void openPathInList(String target) {
        navigateTo(new FileItem(target), true);
        hostActivity.setPageIndex(0);
    }

    public final void showCloudRoot() {
        showCloudList(null);
    }

    /**
     * Always builds a new cloud list rather than reusing the old one; a null stack opens the cloud
     * root, and a stack opens its last folder. The listener is set directly here, while
     * onAttachFragment covers lists the system restores.
     */
    public final void showCloudList(ArrayList<CloudFile> cloudFiles) {
        // 跳转到CloudFragment的时候设置为true状态
        inCloudMode = true;
        hostActivity.setPageIndex(0);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        cloudFragment = new CloudListFragment();
        args.putBoolean("IS_LIST", isListMode);
        args.putParcelableArrayList("path", cloudFiles);
        cloudFragment.setArguments(args);
        cloudFragment.listener = this;

        transaction.replace(com.explorer.file.manager.exfileexplorer.R.id.file_list_content, cloudFragment);
        transaction.commit();
    }

    /** A cloud list the system restores, as after turning the device, reports to this page too. */
    @Override
    public void onAttachFragment(android.support.v4.app.Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof CloudListFragment) {
            ((CloudListFragment) childFragment).listener = this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The mode is saved under the same key the toggle writes, so the last choice is kept even
        // if the toggle was never pressed.
        IconLoader.getInstance().release(hostActivity);

        mainHandler.release();

        //保存列表和网格的显示模式
        PrefsUtil.put(hostActivity, "files_recycler_is_list", isListMode);
    }
}
