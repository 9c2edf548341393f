package com.dorlatra.im.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import cn.dorlatra.im.R;
import cn.dorlatra.im.databinding.FragmentConversationBinding;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.hjq.http.exception.ServerException;
import com.luck.picture.lib.utils.UiModeUtil;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.AttachPopupView;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.lxj.xpopup.util.XPopupUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.owen.im.OIM;
import com.owen.im.internal.connect.db.model.ConversationEntity;
import com.owen.im.internal.connect.db.model.MsgBean;
import com.owen.im.internal.listener.ConversationUpdateListener;
import com.owen.im.internal.listener.SimpleConnectListener;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;
import com.dorlatra.base.activity.ScanActivity;
import com.dorlatra.base.adapter.PopQuickWebManagerRvAdapter;
import com.dorlatra.base.fragment.BaseFragment;
import com.dorlatra.base.http.HttpExceptionHandler;
import com.dorlatra.base.http.api.QuickWebDeleteApi;
import com.dorlatra.base.http.api.QuickWebGetListApi;
import com.dorlatra.base.http.api.UserInfoApi;
import com.dorlatra.base.message.MessageTranslateManage;
import com.dorlatra.base.message.listener.MessageTranslateStatusListener;
import com.dorlatra.base.message.listener.SimpleMessageTranslateStatusListener;
import com.dorlatra.base.quickweb.QuickWebEntity;
import com.dorlatra.base.utils.LiveDataBus;
import com.dorlatra.base.utils.OnlineStatusHelper;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.base.utils.ToastUtil;
import com.dorlatra.base.view.QuickWebSetPopup;
import com.dorlatra.base.view.QuickWebVerifyPswPopup;
import com.dorlatra.base.view.custom.CustomRightPrimaryPopup;
import com.dorlatra.base.view.web.WebViewActivity;
import com.dorlatra.im.activity.MainActivity;
import com.dorlatra.im.adapter.ConversationAdapter;
import com.dorlatra.im.chat.activity.FileHelperChatActivity;
import com.dorlatra.im.chat.activity.GroupApplyListActivity;
import com.dorlatra.im.chat.activity.GroupChatActivity;
import com.dorlatra.im.chat.activity.GroupSendListActivity;
import com.dorlatra.im.chat.activity.SingleChatActivity;
import com.dorlatra.im.mine.activity.SignInHelperActivity;
import com.dorlatra.im.utils.ConversationComparator;
import com.dorlatra.im.utils.ConversationDiffCallback;
import com.dorlatra.im.utils.MyAdapterListUpdateCallback;
import com.dorlatra.im.view.layoutmanager.OffsetLinearLayoutManager;
import com.dorlatra.imsdk.contact.ContactInitializer;
import com.dorlatra.imsdk.contact.activity.ContactInviteNewActivity;
import com.dorlatra.imsdk.contact.activity.SearchActivity;
import com.dorlatra.imsdk.contact.activity.SearchFriendActivity;
import com.dorlatra.jimsdk.db.DbManager;
import com.dorlatra.jimsdk.db.entity.ContactEntity;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.HttpListener;
import com.dorlatra.jimsdk.http.SimpleHttpCallback;
import com.dorlatra.jimsdk.http.core.HttpData;
import com.dorlatra.jimsdk.http.model.LoginModel;
import com.dorlatra.jimsdk.imageloader.ImageLoader;
import com.dorlatra.jimsdk.jetim.model.MessageModel;
import com.dorlatra.jimsdk.jetim.model.content.chat.MsgTextContent;
import com.dorlatra.jimsdk.jetim.model.conversation.Conversation;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfo;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfoEx;
import com.dorlatra.jimsdk.jetim.utils.OIMMsgBeanConverterUtils;
import com.dorlatra.jimsdk.jetim.utils.OIMSdkConversationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 聊天列表(主消息列表）
 */
public class ConversationFragment extends BaseFragment<FragmentConversationBinding> {

    /**
     * Written by the task worker thread and read by the adapter on the UI thread. Copy-on-write
     * means each iteration sees a fixed snapshot even while rows are removed.
     */
    private List<ConversationInfoEx> conversations = new CopyOnWriteArrayList<>();
    private ConversationAdapter conversationAdapter;
    private View loadingView;
    private View noDataView;
    private OffsetLinearLayoutManager layoutManager;
    private RecyclerView.SmoothScroller smoothScroller = null;
    /**
     * Stays "" when no user is logged in.
     */
    private String userUid = "";
    private boolean hasLoaded = false;
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Any open swipe menu is closed before every row is rebound.
     */
    public void refreshList() {
        closeSwipeMenus();
        conversationAdapter.notifyDataSetChanged();
    }

    // 通用 Executor 任务结构
    public static class ConversationExecutorTask {
        public int type;  // 任务类型

        public MessageModel message;
        public List<ConversationInfoEx> conversations;

        public ConversationExecutorTask(int type) {
            this.type = type;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_conversation;
    }

    public static ConversationFragment newInstance() {
        return new ConversationFragment();
    }

    /**
     * -1 means no earlier target, so the next search starts from the top visible row.
     */
    private int lastUnreadPosition = -1;
    private boolean rtl;

    @Override
    public void initView() {
        rtl = XPopupUtils.isLayoutRtl(getActivity());
        fitStatusBar(binding.conversationRoot);
        //用户uid
        LoginModel userBean = SpManager.getInstance().getLoginModel();
        if (userBean != null && userBean.getUserUID() != null) {
            userUid = userBean.getUserUID();
        }
        //下拉刷新
        binding.srl.finishRefresh(false);
        binding.srl.setEnableLoadMore(false);

        //初始化适配器
        conversationAdapter = new ConversationAdapter(R.layout.item_conversation, conversations, userUid, rtl);
        // Keeps the header visible while the loading or no-data view is shown.
        conversationAdapter.setHeaderWithEmptyEnable(true);

        //列表初始化
        layoutManager = new OffsetLinearLayoutManager(getContext());
        binding.fragmentConversationRv.setLayoutManager(layoutManager);
        View viewConversationApp = View.inflate(getContext(), R.layout.header_conversation_app, null);//快捷入口View
        conversationAdapter.addHeaderView(viewConversationApp);
        binding.fragmentConversationRv.setAdapter(conversationAdapter);
        // Without an animator, diff updates are applied with no change animations.
        binding.fragmentConversationRv.setItemAnimator(null);
        // 创建回收池并设置缓存大小
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        pool.setMaxRecycledViews(0, 30);  // 视图类型为0的缓存最大30个
        binding.fragmentConversationRv.setRecycledViewPool(pool);
        binding.fragmentConversationRv.setHasFixedSize(true);
        binding.fragmentConversationRv.setDrawingCacheEnabled(true);
        binding.fragmentConversationRv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The loading view is the first empty view. restoreEmptyView replaces it with noDataView
        // after a removal.
        loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_frg_conversation_list_rv_loading, null);
        conversationAdapter.setEmptyView(loadingView);

        //无数据视图
        noDataView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_chat_list_no_data, null);
        TextView noDataTips = noDataView.findViewById(R.id.no_data_tv);
        noDataTips.setText(StringUtils.getString(R.string.http_load_data_fail));
        noDataView.findViewById(R.id.no_data_tv).setVisibility(View.GONE);

        //监听服务链接
        OIM.getInstance().getConnectionManager().addConnectListener(connectListener);

        // 注册监听器
        OIM.getInstance().getConversationManager().addConversationUpdateListener(conversationUpdateListener);

        // 清零未读数
        LiveDataBus.get().with("clear_unread_count").observe(getViewLifecycleOwner(), data -> {
            // Goes through the serial queue, so unread counts are cleared only after the list
            // updates already queued.
            submitTask(this::requestClearUnread);
        });

        //初始化APP列表
        initAppSection(viewConversationApp);
        //拉取会话列表
        loadConversations();
        //启动消息队列处理
        loadExecutor.execute(taskWorker);
        // fileHelperEx stays null until computeDiff has seen a file helper row. When the option is
        // turned on, the row is queued as an update, so it is added back. When it is turned off,
        // the row is removed.
        LiveDataBus.get().with("showFileHelper").observe(getViewLifecycleOwner(), data -> {
            if (fileHelperEx == null) {
                return;
            }
            List<ConversationInfoEx> rows = new ArrayList<>();
            rows.add(fileHelperEx);//刷新文件传输助手
            if (SpManager.showFileHelper) {
                queueConversations(rows);
            } else {
                removeConversations(rows);
            }

            //刷新底部应用未读数量
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                if (!isAdded()) return;
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.refreshUnreadCount();
            }
        });
    }

    private void requestClearUnread() {
        try {
            ConversationExecutorTask task = new ConversationExecutorTask(TASK_CLEAR_UNREAD);
            taskQueue.put(task);
        } catch (Exception ignored) {
        }

    }

    private QuickWebEntity quickWebAddItem;

    /**
     * 初始化应用快捷入口列表
     */
    private void initAppSection(View viewConversationAppHeader) {
        View llAppTitle = viewConversationAppHeader.findViewById(R.id.ll_app_title);
        TextView tvManager = viewConversationAppHeader.findViewById(R.id.tv_manager);
        ImageView imgAppArrow = viewConversationAppHeader.findViewById(R.id.img_app_arrow);
        RecyclerView rvApp = viewConversationAppHeader.findViewById(R.id.rec_app);

        //初始化网页快捷管理
        initQuickWebList(rvApp);

        //点击应用标题
        setClickListener(llAppTitle, view -> toggleAppList(rvApp, imgAppArrow, tvManager, view));

        //点击管理按钮
        setClickListener(tvManager, view -> toggleManageMode(tvManager, view));
    }

    /**
     * 初始化应用快速入口列表
     */
    private void initQuickWebList(RecyclerView rvApp) {
        quickWebAdapter.setOnItemClickListener((adapter, view, position) -> onQuickWebItemClick(adapter, view, position));
        quickWebAdapter.addChildClickViewIds(R.id.bt_delete);
        quickWebAdapter.setOnItemChildClickListener((adapter, view, position) -> onQuickWebChildClick(adapter, view, position));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);//设置为水平方向
        rvApp.setLayoutManager(layoutManager);
        rvApp.setAdapter(quickWebAdapter);
        // 滑到末尾且上一页是满的，加载下一页
        rvApp.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!quickWebLoading && quickWebPageFull && !recyclerView.canScrollHorizontally(1)) {
                    loadQuickWebList();
                }
            }
        });

        // 加载添加按钮
        quickWebAddItem = new QuickWebEntity();
        quickWebAddItem.setId("ICON_ADD");
        quickWebAdapter.addData(quickWebAddItem);

        // 加载网站快捷入口
        loadQuickWebList();
    }

    /**
     * 网站快捷入口列表点击处理
     */
    private void onQuickWebItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        QuickWebEntity quickWebEntity = quickWebAdapter.getItem(position);
        if (quickWebEntity == null) {
            return;
        }

        // ICON_ADD marks the local add tile. It never comes from the server.
        if (quickWebEntity.getId().equals("ICON_ADD")) {
            //添加网址链接
            showQuickWebAddPopup();
        } else {
            //如果是编辑模式则显示编辑页面就否则打开
            if (quickWebAdapter.isEditMode()) {
                // In edit mode only entries of type 1 open the editor. Clicks on any other type do
                // nothing.
                if (quickWebEntity.getType() == 1) {
                    showQuickWebSetPopup(quickWebEntity, true);
                }
            } else if (quickWebEntity.isLocked()) {
                //打开私密页面
                QuickWebVerifyPswPopup verifyPswPopup = new QuickWebVerifyPswPopup(getActivity(), quickWebEntity);
                verifyPswPopup.setOnVerifyListener(result -> {
                    onVerifyResult(true, result);
                });
                new XPopup.Builder(getActivity()).autoOpenSoftInput(true).dismissOnTouchOutside(false).isDestroyOnDismiss(true).asCustom(verifyPswPopup).show();
            } else {
                openQuickWeb(quickWebEntity, true);
            }
        }
    }

    /**
     * 网站快捷入口列表子项点击处理
     */
    private void onQuickWebChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        if (view.getId() == R.id.bt_delete) {
            QuickWebEntity quickWebEntity = quickWebAdapter.getItem(position);
            if (quickWebEntity == null) {
                return;
            }

            //删除确认弹窗
            showDeleteConfirm(quickWebEntity);
        }
    }

    /**
     * 打开链接
     *
     * @param quickWebEntity 网站地址
     * @param enterNormal    是否点击进入预览页
     */
    private void openQuickWeb(QuickWebEntity quickWebEntity, boolean enterNormal) {
        if (quickWebEntity.isLocked()) {
            //打开私密页面
            QuickWebVerifyPswPopup verifyPswPopup = new QuickWebVerifyPswPopup(getActivity(), quickWebEntity);
            verifyPswPopup.setOnVerifyListener(result -> {
                onVerifyResult(enterNormal, result);
            });
            new XPopup.Builder(getActivity()).autoOpenSoftInput(true).dismissOnTouchOutside(false).isDestroyOnDismiss(true).asCustom(verifyPswPopup).show();
        } else {
            if (enterNormal) {
                openWebView(quickWebEntity);
            } else {
                showQuickWebSetPopup(quickWebEntity, false);
            }
        }
    }

    /**
     * 展开/收起应用列表
     */
    private static void toggleAppList(RecyclerView rvApp, ImageView imgAppArrow, TextView tvManager, View view) {
        if (rvApp.getVisibility() == View.VISIBLE) {
            imgAppArrow.setImageResource(R.drawable.icon_select_down);
            rvApp.setVisibility(View.GONE);
            tvManager.setVisibility(View.GONE);
        } else {
            imgAppArrow.setImageResource(R.drawable.icon_select_up);
            rvApp.setVisibility(View.VISIBLE);
            tvManager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换管理编辑状态
     */
    private void toggleManageMode(TextView tvManager, View view) {
        if (quickWebAdapter.isEditMode()) {
            //返回浏览状态
            quickWebAdapter.setEditMode(false);
            tvManager.setText(getStringRes(R.string.pop_quick_web_manager_bt_manager));
            tvManager.setTextColor(getResources().getColor(R.color.color_text_level1));
        } else {
            //进行编辑状态
            quickWebAdapter.setEditMode(true);
            tvManager.setText(getStringRes(R.string.complete));
            tvManager.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    private int pageNum = 1;           //起始页码
    private int pageSize = 20;         //每页展示多少个
    private boolean quickWebLoading;   //有一页正在加载
    private boolean quickWebPageFull;  //上一页是满的
    private PopQuickWebManagerRvAdapter quickWebAdapter = new PopQuickWebManagerRvAdapter();

    /**
     * 加载网址列表
     */
    private void loadQuickWebList() {
        // The offset follows from the page. For example, page 3 with pageSize 20 gives offset 40.
        quickWebLoading = true;
        HttpEngine.request(this, new QuickWebGetListApi()
                .setPage(pageNum)                     //起始页码
                .setPageSize(pageSize)                    //每页多少条
                .setOffset(pageSize * (pageNum - 1))                   //偏移量
                , new SimpleHttpCallback<HttpData<QuickWebGetListApi.Response>>(new HttpListener<>()) {
            @Override
            public void onFail(Exception e) {
                quickWebLoading = false;
                HttpExceptionHandler.handle(e);
            }

            @Override
            public void onSucceed(HttpData<QuickWebGetListApi.Response> result) {
                quickWebLoading = false;
                quickWebPageFull = false;
                // Page 1 rebuilds the list and puts the add tile back first.
                if (pageNum == 1) {
                    quickWebAdapter.getData().clear();
                    quickWebAdapter.addData(quickWebAddItem);
                }
                if (result.getData() != null && result.getData().getList() != null) {
                    quickWebAdapter.addData(result.getData().getList());
                    //有下一页的话，页码+1
                    if (result.getData().getList().size() == pageSize) {
                        pageNum++;
                        quickWebPageFull = true;
                    }
                }
            }
        });
    }

    /**
     * 打开添加网站链接
     */
    private void showQuickWebAddPopup() {
        QuickWebSetPopup setPopup = new QuickWebSetPopup(getActivity(), null);
        setPopup.setOnSaveListener(result -> {
            onQuickWebSaved(result);
        });
        new XPopup.Builder(getActivity()).autoOpenSoftInput(true).g(false).dismissOnTouchOutside(false).isDestroyOnDismiss(true).k(false).asCustom(setPopup).show();
    }

    /**
     * 网站编辑保存后
     */
    private void onQuickWebSaved(QuickWebEntity result) {
        // Going back to page 1 makes the reload clear the list and rebuild it from the start.
        pageNum = 1;
        loadQuickWebList();
    }

    /**
     * 编辑弹窗
     */
    private void showQuickWebSetPopup(QuickWebEntity quickWebEntity, boolean enterNormal) {
        // With enterNormal true, the call goes through openQuickWeb with false. A locked entry
        // then asks for the password before the editor opens, and an unlocked one opens the editor
        // directly.
        if (enterNormal) {
            openQuickWeb(quickWebEntity, false);
        } else {
            QuickWebSetPopup setPopup = new QuickWebSetPopup(getActivity(), quickWebEntity);
            setPopup.setOnSaveListener(result -> {
                onQuickWebSaved(result);
            });
            new XPopup.Builder(getActivity()).autoOpenSoftInput(true).g(false).dismissOnTouchOutside(false).isDestroyOnDismiss(true).k(false).asCustom(setPopup).show();
        }
    }

    /**
     * 删除确认窗口
     */
    private void showDeleteConfirm(QuickWebEntity quickWebEntity) {
        CustomRightPrimaryPopup deletePopup = new CustomRightPrimaryPopup(getActivity(), StringUtils.getString(R.string.pop_quick_web_manager_delete_bt_confirm),
                StringUtils.getString(R.string.pop_quick_web_manager_delete_title),
                StringUtils.getString(R.string.pop_quick_web_manager_delete_tips));
        deletePopup.setOnConfirmClickListener(() -> {
            deleteQuickWeb(quickWebEntity);
        });
        new XPopup.Builder(getActivity()).dismissOnTouchOutside(false).isDestroyOnDismiss(true).asCustom(deletePopup).show();
    }

    /**
     * 删除指定网站
     */
    private void deleteQuickWeb(QuickWebEntity quickWebEntity) {
        deleteQuickWebRemote(quickWebEntity);
    }

    /**
     * 删除指定网站
     */
    private void deleteQuickWebRemote(QuickWebEntity quickWebEntity) {
        showLoading("");

        HttpEngine.request(this, new QuickWebDeleteApi()
                .setId(quickWebEntity.getId())                     //网页编号
                .setType(String.valueOf(quickWebEntity.getType()))                    //网页分类
                , new SimpleHttpCallback<HttpData<Boolean>>(new HttpListener<>()) {
            @Override
            public void onFail(Exception e) {
                hideLoading();
                HttpExceptionHandler.handle(e);
            }

            @Override
            public void onSucceed(HttpData<Boolean> result) {
                // A null or false result counts as a failure and goes through onFail, which hides
                // the loading view and reports the error.
                if (result.getData() != null && result.getData()) {
                    hideLoading();
                    ToastUtil.show(R.string.pop_quick_web_manager_delete_toast_success);
                    // Only the deleted entry is removed locally; the list is not reloaded from the
                    // server.
                    quickWebAdapter.remove(quickWebEntity);
                    quickWebAdapter.notifyDataSetChanged();
                } else {
                    onFail(new ServerException(StringUtils.getString(R.string.common_operate_fail)));
                }
            }
        });
    }

    /**
     * 校验结果
     */
    private void onVerifyResult(boolean enterNormal, QuickWebEntity quickWebEntity) {
        if (enterNormal) {
            openWebView(quickWebEntity);
        } else {
            showQuickWebSetPopup(quickWebEntity, false);
        }
    }

    /**
     * 打开网页
     */
    private void openWebView(QuickWebEntity quickWebEntity) {
        WebViewActivity.start(ActivityUtils.getTopActivity(), quickWebEntity);
    }

    /**
     * 刷新首页Tabbar未读
     */
    private void refreshMainTabs() {
        if (getActivity() == null) {
            return;
        }
        // Assumes the host is MainActivity. Any other host throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.refreshUnreadCount();
    }

    // 异步消息处理管道
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler();
    private final Map<String, ConversationInfoEx> pendingUpdates = new HashMap<>();
    private final Runnable flushRunnable = this::flushPendingUpdates;
    // 任务类型常量
    private final int TASK_LOAD = 1;
    private final int TASK_CLEAR_UNREAD = 4;
    private final int TASK_REMOVE = 7;
    private final int TASK_MESSAGE = 8;

    /**
     * The values are copied and the map cleared while holding the lock, so updates that arrive
     * later go into the next batch. The batch then goes through singleExecutor onto taskQueue.
     */
    private synchronized void flushPendingUpdates() {
        if (pendingUpdates.isEmpty()) return;
        List<ConversationInfoEx> buffer = new ArrayList<>(pendingUpdates.values());
        pendingUpdates.clear();
        submitTask(() -> enqueueUpdate(buffer));
    }

    // Worker 线程，只通过队列串行处理
    private final LinkedBlockingQueue<ConversationExecutorTask> taskQueue = new LinkedBlockingQueue<>();
    private volatile boolean stopped = false;
    /**
     * The single consumer of taskQueue. Tasks are taken here one at a time in queue order; a change
     * to the list is posted to the UI thread together with its adapter update. Producers reach the
     * queue through singleExecutor, so tasks are queued in the order they were submitted.
     */
    private final Runnable taskWorker = new Runnable() {
        @Override
        public void run() {
            while (!stopped && !Thread.interrupted()) {
                try {
                    // Waits until a task arrives. The loop ends at the next check once stopped is
                    // true or the thread is interrupted.
                    ConversationExecutorTask task = taskQueue.take();  // 阻塞等待
                    if (task == null || task.type <= 0) continue;
                    switch (task.type) {
                        case TASK_LOAD:
                            applyUpdateTask(task);
                            break;
                        case TASK_CLEAR_UNREAD:
                            runOnUi(ConversationFragment.this::refreshAllItems);
                            break;
                        case TASK_REMOVE:
                            applyRemoveTask(task);
                            break;
                        case TASK_MESSAGE:
                            applyMessageTask(task);
                            break;
                        default:
                    }
                    // 任务执行完成后在主线程更新tab
                    ThreadUtils.runOnUiThread(() -> refreshMainTabs());
                } catch (InterruptedException e) {
                    // onDestroy interrupts the wait; the while condition then ends the worker.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // A failing task is skipped; the worker goes on with the next one.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The last file helper row seen, kept even while it is hidden from the list.
     */
    private ConversationInfoEx fileHelperEx;


    /**
     * Built once on first use. It serves as a probe that equals an incoming file helper row.
     */
    private ConversationInfoEx getFileHelperEntity() {
        if (defaultFileHelperEx == null) {
            ConversationEntity entity = new ConversationEntity();
            entity.setPeerUid(ConversationInfoEx.FILE_HELPER_UID);//文件传输助手
            defaultFileHelperEx = OIMSdkConversationUtils.toConversationInfoEx(entity);
        }
        return defaultFileHelperEx;
    }

    private ConversationInfoEx defaultFileHelperEx;//默认文件传输助手

    private MessageTranslateStatusListener translateStatusListener = new SimpleMessageTranslateStatusListener() {
        @Override
        public void onTranslateStatusChanged(MessageModel model) {
            if (model.getTranslateStatus() == 2) {
                //放入队列中处理保证消息按顺序排列
                enqueueTranslateStatus(model);
            }
        }
    };

    @SuppressLint("NotifyDataSetChanged")
    private void enqueueTranslateStatus(MessageModel msg) {
        if (msg == null) return;
        submitTask(() -> enqueueMessage(msg));
    }


    /**
     * 查找下一个未读会话的位置
     */
    private int findFirstUnreadPosition() {
        int dataSize = conversations.size();
        if (dataSize == 0) {
            lastUnreadPosition = -1;
            return -1; // 空数据
        }

        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
        if (firstVisibleItem < 0) {
            lastUnreadPosition = -1;
            return -1;
        }

        // 修正偏移量
        if (firstVisibleItem >= 1 && conversationAdapter.getHeaderLayoutCount() > 0) {
            firstVisibleItem--;
        }

        /*
         * 如果滑动到底部，则查找所有未读数量的起始索引位置进行定位
         * */
        if (lastCompletelyVisibleItem == dataSize) {
            lastUnreadPosition = -1;
            firstVisibleItem = 0;
        }

        // 若和上次定位的位置相同，则向后一个位置寻找
        if (lastUnreadPosition == firstVisibleItem) {
            firstVisibleItem++;
        }

        int target = -1;

        // 先找已显示顶部之后的第一个未读
        for (int i = firstVisibleItem; i < dataSize; i++) {
            ConversationInfoEx item = conversationAdapter.getItemOrNull(i);
            if (item != null && item.getConversationInfo().getUnreadCount() > 0) {
                target = i;
                break;
            }
        }

        // 如果没有找到，从0到firstVisibleItem+1再查一轮
        if (target == -1 && lastUnreadPosition != -1) {
            // The bound includes the starting row itself.
            for (int i = 0; i < firstVisibleItem + 1; i++) {
                ConversationInfoEx item = conversationAdapter.getItemOrNull(i);
                if (item != null && item.getConversationInfo().getUnreadCount() > 0) {
                    target = i;
                    break;
                }
            }
        }

        lastUnreadPosition = target;
        return target;
    }


    private SimpleConnectListener connectListener = new SimpleConnectListener() {
        @Override
        public void onConnectStatusChanged(int status) {
            binding.llLoading.setVisibility(View.VISIBLE);
            switch (status) {
                case 1:
                    binding.llLoading.setVisibility(View.GONE);
                    break;
                case 0:
                    //连接中
                    binding.tvLoadingFirst.setTextColor(ColorUtils.getColor(R.color.color_text_level2));
                    binding.vPointLoading.setBackgroundResource(R.drawable.shape_0abf83_circle);
                    binding.tvLoadingFirst.setText(getStringRes(R.string.connect_connecting));
                    break;
                case 2:
                    //连接失败
                    binding.tvLoadingFirst.setTextColor(ColorUtils.getColor(R.color.color_FF4C4C));
                    binding.vPointLoading.setBackgroundResource(R.drawable.shape_ff4c4c_circle);
                    binding.tvLoadingFirst.setText(getStringRes(R.string.connect_error));
                    break;
            }
        }
    };

    private void closeSwipeMenus() {
        final SwipeMenuLayout swipeMenuLayout = SwipeMenuLayout.getViewCache();
        if (swipeMenuLayout != null) {
            swipeMenuLayout.quickClose();
        }
    }

    /**
     * 加载完成后将空视图切换为无数据视图
     */
    private void restoreEmptyView() {
        // Swaps in the no-data view only when another view, such as the loading view, is showing,
        // so the same view is not set again.
        if (conversationAdapter.getEmptyLayout() != null && conversationAdapter.getEmptyLayout().getChildAt(0) != null
                && !conversationAdapter.getEmptyLayout().getChildAt(0).equals(noDataView)) {
            conversationAdapter.setEmptyView(noDataView);
        }
    }

    private final ConversationUpdateListener conversationUpdateListener = new ConversationUpdateListener() {
        @Override
        public void onConversationChanged(int action, List<ConversationEntity> data) {
            // Actions 1, 3 and 4 go through the debounced update path and action 2 removes rows.
            // Any other action is ignored. Empty data switches to the no-data view only when the
            // adapter holds no rows.
            if (data != null && !data.isEmpty()) {
                closeSwipeMenus();
                List<ConversationInfoEx> convs = OIMSdkConversationUtils.toConversationInfoExList(data);
                switch (action) {
                    case 1:
                    case 3:
                    case 4:
                        queueConversations(convs);
                        break;
                    case 2:
                        removeConversations(convs);//移除对应会话
                        break;
                    default:
                }
            } else {
                if (conversationAdapter.getData().isEmpty()) {
                    //结束加载并显示无更多数据
                    conversationAdapter.setEmptyView(noDataView);
                }
            }
        }

        @Override
        public void onContactChanged(String userId, String contactJson) {
            // contactJson is parsed as ContactEntity JSON. Blocked user ids are rejected before
            // parsing.
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(contactJson)) return;
            if (DbManager.getInstance().getContactDao().isBlocked(userId)) {
                return;
            }
            ContactEntity contactEntity = GsonUtils.fromJson(contactJson, ContactEntity.class);
            if (contactEntity == null) {
                return;
            }
            contactEntity.generatePy();
            OnlineStatusHelper.getInstance().setOnline(contactEntity.isOnline(), contactEntity.getFriendUserUID());
            DbManager.getInstance().getContactDao().save(contactEntity);
            //对应分组不存在时重新同步
            if (!DbManager.getInstance().getGroupDao().exists(contactEntity.getUgUuid())) {
                ContactInitializer.syncGroups(SpManager.getInstance().getLoginModel().getUserUID());
            }
        }

        @Override
        public void onFail(int action, String msg) {

        }
    };

    /**
     * Synchronized with flushPendingUpdates because both use the plain HashMap pendingUpdates.
     * Each conversation's translation is scheduled 50 ms after the one before it. For example,
     * three rows run at 0, 50 and 100 ms.
     */
    private synchronized void queueConversations(List<ConversationInfoEx> convs) {
        if (convs == null || convs.isEmpty()) return;
        // Once onDestroy has shut the scheduler down, nothing more is scheduled or buffered. The
        // try below still catches a rejection if shutdown happens between this check and the
        // schedule call.
        if (scheduler.isShutdown() || scheduler.isTerminated()) return;

        try {
            int delay = 0;
            for (ConversationInfoEx ex : convs) {
                scheduler.schedule(() -> translateAsync(ex), delay, TimeUnit.MILLISECONDS);
                delay += 50;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 延迟批量提交 UI 更新
        for (ConversationInfoEx it : convs) {
            String key = getConversationKey(it);
            // Entries are keyed by target id, so when one conversation arrives several times only
            // the last one is kept. Rows with no conversation give an empty key and are translated
            // but never shown.
            if (!key.isEmpty()) pendingUpdates.put(key, it);
        }
        mainHandler.removeCallbacks(flushRunnable);
        // Debounce: each call cancels the pending flush and sets it again for 500 ms later. Calls
        // that keep arriving less than 500 ms apart are merged into one update task.
        mainHandler.postDelayed(flushRunnable, 500);
    }

    /**
     * Returns "" when the info or the conversation is missing. Callers skip those rows.
     */
    private String getConversationKey(ConversationInfoEx ex) {
        if (ex != null && ex.getConversationInfo() != null && ex.getConversationInfo().getConversation() != null) {
            return ex.getConversationInfo().getConversation().getTargetId();
        }
        return "";
    }

    /**
     * A task submitted after shutdown is rejected and dropped without any error.
     */
    private void submitTask(Runnable task) {
        try {
            singleExecutor.submit(task);
        } catch (Exception ignored) {
        }
    }

    private final Handler scrollHandler = new Handler();

    /**
     * Changes the row in place and keeps the same object.
     */
    public static void clearUnreadCounts(ConversationInfoEx ex) {
        ex.getConversationInfo().setUnreadCount(0);
        ex.getConversationInfo().setMarkedUnread(0);
    }

    /**
     * With isDataIndex true, targetIndex is a data index and the header count is added. For
     * example, data index 4 with one header scrolls to position 5. Any call also sets a jump back
     * to the top 3000 ms later.
     */
    public void smoothScrollTo(int targetIndex, boolean isDataIndex) {
        scrollHandler.removeCallbacks(scrollToTopRunnable);
        scrollHandler.postDelayed(scrollToTopRunnable, 3000);

        if (smoothScroller == null) {
            smoothScroller = new LinearSmoothScroller(getContext()) {
                @Override
                public int getVerticalSnapPreference() {
                    // Snapping the target to the top makes it the first visible row, which is what
                    // findFirstUnreadPosition compares with lastUnreadPosition.
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
        }
        if (isDataIndex) {
            int headerLayoutCount = conversationAdapter.getHeaderLayoutCount();
            if (headerLayoutCount > 0) targetIndex += headerLayoutCount;
        }
        smoothScroller.setTargetPosition(targetIndex);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    private final Runnable scrollToTopRunnable = new Runnable() {
        @Override
        public void run() {
            if (layoutManager != null) {
                layoutManager.scrollToPosition(0);
            }
        }
    };

    @Override
    public void initListeners() {
        //智能下拉刷新监听
        binding.srl.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onHeaderFinish(RefreshHeader header, boolean success) {
                // Delayed by 500 ms after the header finishes.
                binding.srl.postDelayed(this::finishRefresh, 500);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadConversations();
            }

            private void finishRefresh() {
                binding.srl.finishRefresh(false);
            }
        });

        //消息列表滑动监听
        binding.fragmentConversationRv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The same cast as in refreshMainTabs, so the same MainActivity host is assumed.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null && isAdded() && !activity.isDestroyed()) {
                    //滚动停止时恢复图片加载
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Image requests are paused while the list moves and resumed when it
                        // stops.
                        ImageLoader.getInstance().resumeRequests(activity);
                    } else {
                        //滚动时暂停图片加载
                        ImageLoader.getInstance().pauseRequests(activity);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A scroll made by the user, not by the smooth scroller, cancels the pending jump
                // back to the top.
                if (!layoutManager.isSmoothScrolling()) {
                    scrollHandler.removeCallbacks(scrollToTopRunnable);
                }
                LinearLayoutManager layoutManager = (OffsetLinearLayoutManager) binding.fragmentConversationRv.getLayoutManager();
                if (layoutManager == null) return;
                // Positions include the header. The scroll-to-top button appears once the first
                // visible position is above 5.
                if (layoutManager.findFirstVisibleItemPosition() > 5) {
                    if (binding.fragmentConversationScrollTopIv.getVisibility() == View.GONE) {
                        binding.fragmentConversationScrollTopIv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (binding.fragmentConversationScrollTopIv.getVisibility() == View.VISIBLE) {
                        binding.fragmentConversationScrollTopIv.setVisibility(View.GONE);
                    }
                }
            }
        });

        //搜索
        setClickListener(binding.fragmentConversationSearchIv, this::onSearchClick);

        //添加菜单
        setClickListener(binding.fragmentConversationAddIv, this::onAddClick);

        //回到顶部
        binding.fragmentConversationScrollTopIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smoothScrollTo(0, false);
            }
        });

        conversationAdapter.addChildClickViewIds(R.id.area_content, R.id.view_clear_unread, R.id.view_marked_unread,
                R.id.view_mute_on, R.id.view_mute_off, R.id.view_top_set, R.id.view_top_cancel, R.id.view_delete);
        conversationAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int position) {
                ConversationInfoEx itemsBean = conversations.get(position);
                if (itemsBean == null) return;
                if (view.getId() == R.id.area_content) {
                    //如果菜单开启则是关闭菜单不执行其它逻辑否则执行其它逻辑
                    SwipeMenuLayout swipeMenuLayout = SwipeMenuLayout.getViewCache();
                    // When a swipe menu is open, the tap closes it and no chat is opened.
                    if (swipeMenuLayout != null) {
                        swipeMenuLayout.smoothClose();
                    } else {
                        if (itemsBean.getDialogType() == 0) {
                            //单聊
                            SingleChatActivity.start(getActivity(), itemsBean.getConversationInfo().getConversation().getTargetId(), itemsBean.getUserName(), itemsBean.getAvatar());
                        } else if (itemsBean.getDialogType() == 1) {
                            //群聊
                            GroupChatActivity.start(getActivity(), itemsBean.getConversationInfo().getConversation().getTargetId(), itemsBean.getUserName(), itemsBean.getAvatar());
                        } else if (itemsBean.getDialogType() == 3) {
                            //群发
                            GroupSendListActivity.start(getActivity());
                        } else if (itemsBean.getDialogType() == 5) {
                            //入群申请
                            GroupApplyListActivity.start(getActivity());
                        } else if (itemsBean.getDialogType() == 50) {
                            FileHelperChatActivity.start(getActivity(), itemsBean.getConversationInfo().getConversation().getTargetId(), itemsBean.getUserName(), itemsBean.getAvatar());
                        } else if (itemsBean.getDialogType() == 99) {
                            SignInHelperActivity.start(getActivity(), itemsBean.getConversationInfo().getConversation().getTargetId());
                        } else {
                            // Any dialog type not listed above opens a single chat.
                            SingleChatActivity.start(getActivity(), itemsBean.getConversationInfo().getConversation().getTargetId(), itemsBean.getUserName(), itemsBean.getAvatar());
                        }
                    }

                } else if (view.getId() == R.id.view_clear_unread) {
                    //标为已读
                    ConversationEntity entity = OIMSdkConversationUtils.toConversationEntity(itemsBean);
                    OIM.getInstance().getConversationManager().setUnreadStatus(entity, 0, true);
                } else if (view.getId() == R.id.view_marked_unread) {
                    //标为未读
                    ConversationEntity entity = OIMSdkConversationUtils.toConversationEntity(itemsBean);
                    OIM.getInstance().getConversationManager().setUnreadStatus(entity, 1, true);
                } else if (view.getId() == R.id.view_mute_off || view.getId() == R.id.view_mute_on) {
                    //消息免打扰
                    OIM.getInstance().getConversationManager().setMute(itemsBean.getConversationInfo().getConversation().getTargetId(), itemsBean.getDialogType(), !itemsBean.getConversationInfo().isMute());
                } else if (view.getId() == R.id.view_top_set || view.getId() == R.id.view_top_cancel) {
                    //置顶
                    OIM.getInstance().getConversationManager().setTop(itemsBean.getConversationInfo().getConversation().getTargetId(), itemsBean.getDialogType(), !itemsBean.getConversationInfo().isTop());
                } else if (view.getId() == R.id.view_delete) {
                    //删除
                    OIM.getInstance().getConversationManager().deleteConversation(itemsBean.getConversationInfo().getConversation().getTargetId(), itemsBean.getDialogType());
                }
            }
        });

    }


    /**
     * 按规则排序会话列表
     */
    private void sortConversations(List<ConversationInfoEx> target) {
        Collections.sort(target, new ConversationComparator());
    }

    private void applyUpdateTask(ConversationExecutorTask task) {
        if (task.conversations == null) return;
        runOnUi(() -> dispatchDiffAndSort(computeDiff(task.conversations, false)));
    }

    private void applyRemoveTask(ConversationExecutorTask task) {
        if (task.conversations == null) return;
        runOnUi(() -> dispatchDiffToAdapter(computeDiff(task.conversations, true)));
    }

    /**
     * The probe carries only the chat type and chat id, so indexOf depends on equals matching rows
     * by conversation alone. The row is updated only when its last message has the same clientSeq.
     * A status change for an older message is ignored.
     */
    private void applyMessageTask(ConversationExecutorTask task) {
        if (task.message == null) return;
        Conversation conv = new Conversation(task.message.getChatType(), task.message.getChatId());
        ConversationInfoEx probe = new ConversationInfoEx();
        probe.setConversationInfo(new ConversationInfo());
        probe.getConversationInfo().setConversation(conv);
        int idx = conversations.indexOf(probe);
        if (idx >= 0) {
            if (conversations.get(idx).getConversationInfo().getLastMessage() != null && conversations.get(idx).getConversationInfo().getLastMessage().getClientSeq().equals(task.message.getClientSeq())) {
                conversations.get(idx).setMsgBean(task.message);
                // 刷新视图（注意 header offset）
                int adapterPos = idx + conversationAdapter.getHeaderLayoutCount();
                runOnUi(() -> notifyItemChangedAt(adapterPos));
            }

        }
    }


    /**
     * taskQueue has no bound, so put does not block.
     */
    private void enqueueUpdate(List<ConversationInfoEx> convs) {
        try {
            ConversationExecutorTask task = new ConversationExecutorTask(TASK_LOAD);
            task.conversations = convs;
            taskQueue.put(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enqueueRemove(List<ConversationInfoEx> targetList) {
        try {
            ConversationExecutorTask task = new ConversationExecutorTask(TASK_REMOVE);
            task.conversations = targetList;
            taskQueue.put(task);
        } catch (Exception ignored) {
        }
    }

    private void enqueueMessage(MessageModel msg) {
        try {
            ConversationExecutorTask task = new ConversationExecutorTask(TASK_MESSAGE);
            task.message = msg;
            taskQueue.put(task);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the unread and marked-unread counts on the rows in memory, then rebinds every row. The
     * worker runs it on the UI thread, after the list changes queued before it.
     */
    private void refreshAllItems() {
        conversations.forEach(ConversationFragment::clearUnreadCounts);
        runOnUi(this::refreshList);
    }

    /**
     * When the fragment is detached the runnable is dropped, together with the list change it
     * would have made. On the UI thread it runs at once.
     */
    private void runOnUi(Runnable r) {
        if (getActivity() != null) getActivity().runOnUiThread(r);
    }

    private void dispatchDiffToAdapter(DiffUtil.DiffResult diff) {
        MyAdapterListUpdateCallback callback = new MyAdapterListUpdateCallback(conversationAdapter, layoutManager);
        diff.dispatchUpdatesTo(callback);
        restoreEmptyView();
    }

    private void dispatchDiffAndSort(DiffUtil.DiffResult diff) {
        try {
            diff.dispatchUpdatesTo(new MyAdapterListUpdateCallback(conversationAdapter, layoutManager));
            sortConversations(conversations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 计算差异并更新数据集
    private DiffUtil.DiffResult computeDiff(List<ConversationInfoEx> newList, boolean removeOnly) {
        // 浅拷贝旧数据
        List<ConversationInfoEx> oldList = new ArrayList<>(conversations);
        Set<ConversationInfoEx> newSet = new HashSet<>(newList);
        List<ConversationInfoEx> toRemove = new ArrayList<>();

        //更新当前现有列表方式
        for (ConversationInfoEx ex : conversations) {
            // 没有相同的就不参与
            if (newSet.contains(ex)) {
                toRemove.add(ex);
            }
            if (ex.isUserFileHelper()) {
                //记录文件传输助手
                fileHelperEx = ex;
                //未开启配置时将隐藏文件传输助手
                if (!SpManager.showFileHelper) {
                    toRemove.add(ex);
                }
            }
        }

        //如果未开启配置，将移除文件传输助手
        if (!SpManager.showFileHelper) {
            //从新移除新的列表中的文件传输助手消息
            ConversationInfoEx fileHelperEntity = getFileHelperEntity();
            // When the file helper is hidden, it is also taken out of the caller's newList, which
            // changes that list, and kept in fileHelperEx so it can be shown again later.
            if (newList.contains(fileHelperEntity)) {
                //保存文件传输助手，不在列表显示
                ConversationInfoEx fileEx = newList.get(newList.indexOf(fileHelperEntity));
                newList.remove(fileEx);
                fileHelperEx = fileEx;
            }
        }
        // The rows are removed before addAll, so a conversation that is both stored and incoming
        // ends up once, not twice.
        conversations.removeAll(toRemove);
        if (!removeOnly) {
            conversations.addAll(newList);
            // The list is sorted before the diff is calculated, so a row whose order changed is
            // reported as a move and does not need a full rebind.
            sortConversations(conversations);
        }

        DiffUtil.Callback diffCallback = new ConversationDiffCallback(oldList, conversations);
        return DiffUtil.calculateDiff(diffCallback);
    }

    private View.OnClickListener retryClickListener = view -> {
        onRetryClick(view);
    };

    private void onRetryClick(View view) {
        conversationAdapter.setEmptyView(loadingView);
        loadConversations();
    }

    /**
     * Calls refreshConversations and refreshes the tab counts.
     */
    private void loadConversations() {
        OIM.getInstance().getConversationManager().refreshConversations();
        refreshMainTabs();
    }

    private AttachPopupView attachPopup;//添加菜单弹窗

    //添加菜单动画
    private void animateAddIcon(boolean reverse) {
        //设置点击View的围绕中心旋转属性
        binding.fragmentConversationAddIv.setPivotX(binding.fragmentConversationAddIv.getWidth() / 2);
        binding.fragmentConversationAddIv.setPivotY(binding.fragmentConversationAddIv.getHeight() / 2);

        if (reverse) {
            ObjectAnimator.ofFloat(binding.fragmentConversationAddIv, "rotation", 45f, 0f)
                    .setDuration(200)
                    .start();
        } else {
            ObjectAnimator.ofFloat(binding.fragmentConversationAddIv, "rotation", 0f, 45f)
                    .setDuration(200)
                    .start();
        }
    }

    //添加菜单
    private void onAddClick(View view) {
        showAddMenu();
    }

    private void showAddMenu() {
        animateAddIcon(false);
        boolean rtl = XPopupUtils.isLayoutRtl(getContext());
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<Integer> iconIds = new ArrayList<>();

        if (SpManager.getInstance().isAddFriendEnabled()) {//添加好友
            strings.add(getStringRes(R.string.contact_search_add_friend));
            iconIds.add(R.drawable.ic_conversation_add_new_friend);
        }

        if (SpManager.getInstance().isCreateGroupEnabled()) {//创建群聊
            strings.add(getStringRes(R.string.contact_search_add_group));
            iconIds.add(R.drawable.ic_conversation_add_new_group);
        }

        strings.add(getStringRes(R.string.menu_scan));//扫码
        iconIds.add(R.drawable.ic_conversation_scan);

        if (SpManager.getInstance().isGroupSendEnabled()) {//群发
            strings.add(getStringRes(R.string.menu_group_send));
            iconIds.add(R.drawable.ic_conversation_group_send);
        }

        // Each text is added together with its icon, so index i of iconArr belongs to item i of
        // strings.
        int[] iconArr = new int[iconIds.size()];
        for (int i = 0; i < iconIds.size(); i++) {
            iconArr[i] = iconIds.get(i);
        }

        attachPopup = new XPopup.Builder(getContext())
                .setPopupCallback(new SimpleCallback() {
                    @Override
                    public void onDismiss(BasePopupView popupView) {
                        super.onDismiss(popupView);
                        animateAddIcon(true);
                    }
                })
                .isDarkTheme(UiModeUtil.isDarkMode(getContext()))
                .isLightStatusBar(!UiModeUtil.isDarkMode(getContext()))
                .offsetY(ConvertUtils.dp2px(14f))
                .offsetX(rtl ? -ConvertUtils.dp2px(10f) : ConvertUtils.dp2px(16f))
                .hasShadowBg(false)
                .p(true)
                .atView(binding.fragmentConversationAddIv)
                .asAttachList(strings.toArray(new String[0]), iconArr, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        // Items are matched by their text, not by position, because adding a
                        // friend, creating a group and group send are optional and change the
                        // positions.
                        if (text.equals(getStringRes(R.string.contact_search_add_friend))) {
                            SearchFriendActivity.start(getActivity());
                        } else if (text.equals(getStringRes(R.string.contact_search_add_group))) {//加群
                            ContactInviteNewActivity.start(getActivity());
                        } else if (text.equals(getStringRes(R.string.menu_scan))) {//扫一扫
                            ScanActivity.start(getActivity());
                        } else if (text.equals(getStringRes(R.string.menu_group_send))) {//群发
                            GroupSendListActivity.start(getActivity());
                        }
                    }
                }, 0, R.layout.item_custom_attach_list);
        attachPopup.show();

    }

    //搜索
    private void onSearchClick(View view) {
        // Opens search only while the icon's alpha is above 50 (out of 255).
        if (binding.fragmentConversationSearchIv.getImageAlpha() > 50) {
            SearchActivity.start(getActivity());
        }
    }

    private void notifyItemChangedAt(int adapterPos) {
        closeSwipeMenus();
        conversationAdapter.notifyItemChanged(adapterPos);
    }

    /**
     * The pending jump back to the top is cancelled first. smoothScrollTo sets it again, so only
     * the last jump is followed by a return to the top.
     */
    public void scrollToUnread() {
        // 检查关键组件是否有效
        if (binding.fragmentConversationRv == null || layoutManager == null || conversationAdapter == null || conversations.isEmpty()) {
            return;
        }

        try {
            //移除之前的定时任务确保只执行最后一次跳转
            scrollHandler.removeCallbacks(scrollToTopRunnable);
            // 计算目标位置
            int targetPos = findFirstUnreadPosition();
            if (targetPos >= 0) {
                smoothScrollTo(targetPos, true);
            } else {
                // 没有未读时滚动到顶部
                smoothScrollTo(0, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void translateAsync(ConversationInfoEx ex) {
        translateIncoming(ex);
    }

    /**
     * Runs on the scheduler thread. Only received messages of types 0, 10 and 500 are passed on,
     * and only text messages that have no translation yet are translated.
     */
    private void translateIncoming(ConversationInfoEx ex) {
        MsgBean msgBean = ex.getConversationInfo().getLastMessage();
        if (msgBean == null) {
            return;
        }
        // 只处理接收到的消息（不处理自己发送的消息）
        if (msgBean.isMeSend()) {
            return;
        }
        // 只处理指定的消息类型
        if (msgBean.getMessageType() != 0 && msgBean.getMessageType() != 10 && msgBean.getMessageType() != 500) {
            return;
        }
        MessageModel model = OIMMsgBeanConverterUtils.toMessageModel(msgBean);
        if (model == null) {
            return;
        }
        // 若已翻译中，则直接跳过
        if (model.getTranslateStatus() == 1) {
            return;
        }
        // 仅处理文本消息，若无翻译结果时才触发翻译
        if (model.getMessageTypeBaseModel() instanceof MsgTextContent && TextUtils.isEmpty(((MsgTextContent) model.getMessageTypeBaseModel()).getTranslation())) {
            MessageTranslateManage.getInstance().translate(userUid, model.getChatId(), model, true, true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Handler callbacks are removed before pendingUpdates is cleared, so a pending flush does not
     * queue work afterwards. shutdown() still lets tasks that were already submitted run;
     * shutdownNow() interrupts the worker waiting on the task queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = false;
        scrollHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        // 清理待处理更新数据
        pendingUpdates.clear();
        MessageTranslateManage.getInstance().removeTranslateStatusListener(translateStatusListener);
        OIM.getInstance().getConnectionManager().removeConnectListener(connectListener);
        OIM.getInstance().getConversationManager().removeConversationUpdateListener(conversationUpdateListener);
        stopped = true;
        taskQueue.clear();
        singleExecutor.shutdown();
        scheduler.shutdown();
        loadExecutor.shutdownNow();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
        MessageTranslateManage.getInstance().addTranslateStatusListener(translateStatusListener);
    }

    public void refreshUserInfo() {
        UserInfoApi.UserInfo model = SpManager.getInstance().getUserInfo();
        if (binding == null) {
            return;
        }
        if (model != null) {
            binding.fragmentConversationNameTv.setText(model.getNickname());
            ImageLoader.getInstance().load(model.getAvatar()).placeholder(R.drawable.default_avatar).into(binding.fragmentConversationAvatar);
        }
    }

    /**
     * Removes the given rows. This goes through singleExecutor, so it stays in order with the
     * queued update batches.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void removeConversations(List<ConversationInfoEx> targetList) {
        if (targetList == null || targetList.isEmpty()) return;
        // 移除数据加快刷新
        submitTask(() -> enqueueRemove(targetList));
    }

}
