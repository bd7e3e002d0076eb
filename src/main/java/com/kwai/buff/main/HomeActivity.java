/*
 * Runs the home screen: a two-page pager with a blank first page and a profile page, a call
 * fragment and a match fragment in their own containers, a bottom bar of magic, call and profile
 * buttons, and an effect panel that slides in over everything. Setup either runs straight from
 * onCreate or, when a splash is shown, on the first window focus; both paths inflate the layout,
 * bind views, build fragments and register listeners. Event-bus subscribers and call callbacks
 * then toggle the bottom buttons, pager scrolling and the face-detect entry. A daily call window,
 * received as a sticky event, picks which of two animations plays over the call button, and
 * TimeHandler re-runs that choice at the window's edges.
 */
package com.kwai.buff.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.kwai.buff.R;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.effect.EffectFragment;
import com.kwai.buff.effect.EffectManager;
import com.kwai.buff.effect.EffectSelectListener;
import com.kwai.buff.effect.model.EffectFragmentHolder;
import com.kwai.buff.init.activity.FaceGradeActivity;
import com.kwai.buff.init.fragment.SplashFragment;
import com.kwai.buff.meta.MetaInfoManager;
import com.kwai.buff.model.FlagTriple;
import com.kwai.buff.model.HomeInitEvent;
import com.kwai.buff.model.HomeReadyEvent;
import com.kwai.buff.model.NewMagicResourceEvent;
import com.kwai.buff.model.SplashFinishEvent;
import com.kwai.buff.model.StringPair;
import com.kwai.buff.model.TimeChangedEvent;
import com.kwai.buff.mipush.PushEvent;
import com.kwai.buff.receiver.TimeReceiver;
import com.kwai.buff.ui.baseactivity.BaseFragmentActivity;
import com.kwai.chat.commonview.baseview.BaseViewPager;
import com.kwai.chat.components.base.ui.ActivityHelper;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.tracer.Tracer;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.bralalin.android.widget.ToastUtil;
import com.bralalin.call.call.CallEventListener;
import com.bralalin.call.call.CallFragment;
import com.bralalin.call.call.ICallService;
import com.bralalin.call.event.MatchedEvent;
import com.bralalin.call.match.MatchFragment;
import com.bralalin.main.view.BottomOperateLayout;
import com.bralalin.prefs.PreferenceFlags;
import com.bralalin.setting.ProfileFragment;
import com.bralalin.utils.FaceModelInstaller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseFragmentActivity {

    /**
     * Read in onCreate with a default of true, so a launch without this extra shows the splash;
     * start(context) passes false explicitly.
     */
    private static final String EXTRA_SHOW_SPLASH = "EXTRA_SHOW_SPLASH";

    /**
     * handleMessage ignores the message code, so both codes just trigger refreshCallAnimation; the
     * codes only matter for removal.
     */
    private static final int MSG_WHAT_TIMEOUT = 0;
    private static final int MSG_WHAT_CAN_CHAT = 1;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera/mic request from the
     * location request.
     */
    private static final int REQ_RUNTIME_SYSTEM = 0;
    private static final int REQ_RUNTIME_LOCATION = 1;
    /**
     * Epoch milliseconds of the call window's start and end, set by parseCallTimeWindow; they stay
     * 0 until the first parse, which makes scheduleTimeout do nothing.
     */
    private long startTime, endTime;
    private boolean canChat;
    /**
     * True only after a successful parse; while false, refreshCallAnimation hides both animations.
     */
    private boolean timeReady;
    private boolean resumed = true;
    /**
     * Set when the in-window animation has been scheduled, so later refreshes do not schedule it
     * again; cleared when the window closes or the view is hidden.
     */
    private boolean callAnimating;
    private EffectFragment effectFragment;
    private ProfileFragment profileFragment;
    private MatchFragment matchFragment;
    private TimeReceiver timeReceiver;
    private TimeHandler timeHandler;
    private long lastBackPressTime;
    CallFragment callFragment;
    private LottieAnimationView timeoutAnimation;
    private LottieAnimationView alreadyAnimation;
    /**
     * Posted on the in-window view with a 2000 ms delay; it calls stopAlreadyAnimation, which
     * starts the playback.
     */
    private final Runnable playAlreadyRunnable = this::stopAlreadyAnimation;

    /**
     * The bound views come from optional lookups, so they stay null until initViews runs
     * ButterKnife.bind.
     */
    @Nullable
    @BindView(R.id.home_view_pager)
    BaseViewPager mViewPager;

    @Nullable
    @BindView(R.id.home_match_container)
    View mMainView;


    @Nullable
    @BindView(R.id.iv_home_face_detect)
    View mEnterFaceDetect;


    @Nullable
    @BindView(R.id.home_bottom_operation_layout)
    BottomOperateLayout mBottomOperateLayout;


    private boolean showSplash = true;
    private SplashFragment splashFragment;
    /**
     * Set by initViews and by the first focus callback, so the deferred setup in
     * onWindowFocusChanged runs at most once.
     */
    private boolean initialized = false;
    @Override
    protected boolean isTransitionEnabled() {
        return false;
    }

    /**
     * Sticky, so a window posted before this activity registered is still delivered. The name
     * field is the start time and the value field the end time, each as "H:M:S", e.g. "09:00:00"
     * and "21:00:00". A string with fewer than three fields or a non-number throws, leaving
     * timeReady false. The receiver and handler are created once, but each event reschedules the
     * timers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(StringPair event) {
        Tracer.warnWithTag("MetaCallbackEvent", event.name + "---" + event.value);
        try {
            parseCallTimeWindow(event.name, event.value);
            timeReady = true;
            refreshCallAnimation();
            Tracer.warnWithTag("Time", "startTime:" + startTime + " endTime " + endTime);
            if (timeReceiver == null) {
                timeReceiver = new TimeReceiver();
                timeReceiver.register(this);
            }
            if (timeHandler == null) {
                timeHandler = new TimeHandler();
            }
            timeHandler.scheduleTimeout();
        } catch (Exception e) {
            timeReady = false;
            e.printStackTrace();
            Tracer.warnWithTag("MetaCallbackEvent", "parse time error");
        }
    }

    /**
     * flagTwo does double duty: besides the second bottom button it also controls pager scrolling
     * and the face-detect entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlagTriple event) {
        Tracer.warn("BottomOperatorControllerEvent");
        if (mBottomOperateLayout != null) {
            mBottomOperateLayout.setButtonsVisible(event.flagOne,event.flagTwo,event.flagThree);
        }
        if (mViewPager!=null){
            mViewPager.setScrollable(event.flagTwo);
        }
        setFaceDetectVisible(event.flagTwo);
    }


    /**
     * Also disables the view, so a hidden entry cannot receive clicks.
     */
    private void setFaceDetectVisible(boolean visible){
        if (mEnterFaceDetect!=null){
            mEnterFaceDetect.setVisibility(visible?View.VISIBLE:View.GONE);
            mEnterFaceDetect.setEnabled(visible);
        }
    }

    /**
     * Updates both the live bar and BottomOperateLayout's static icon setting; hideEffectFragment
     * resets both.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NewMagicResourceEvent event) {
        Tracer.warn("NewMagicResourceEvent");
        if (mBottomOperateLayout != null) {
            mBottomOperateLayout.setMagicIcon(R.drawable.connect_new_magic);
        }
        BottomOperateLayout.setMagicIconRes(R.drawable.connect_new_magic);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MatchedEvent event) {
        Tracer.warn("MatchedEvent");
        // Needs initFragments to have run, since callFragment is created there.
        callFragment.startCall(event.roomId, event.my, event.opposite);
    }

    /**
     * Closes the effect panel, then restores controls. The second and third buttons, hint and
     * face-detect entry come back only when neither matching is shown nor
     * callFragment.canAddTime() is true; the pager scrolls unless canAddTime() is true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EffectFragmentHolder holder) {
        hideEffectFragment(holder.fragment);
        boolean matchVisible = matchFragment.isMatchVisible();
        boolean callVistble = callFragment.canAddTime();
        mBottomOperateLayout.setButtonsVisible(true,
                !matchVisible && !callVistble,
                !matchVisible && !callVistble);
        mBottomOperateLayout.setHintVisible(!matchVisible && !callVistble);
        setFaceDetectVisible(!matchVisible && !callVistble);
        mViewPager.setScrollable(!callVistble);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SplashFinishEvent event){
        // The null reset makes repeated finish events harmless.
        if (splashFragment!=null){
            SplashFragment.dismiss(splashFragment);
            splashFragment = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TimeChangedEvent event) {
        // Re-arms the timers after a clock or time change; before the first window arrives there
        // is no handler, so nothing happens.
        if (timeHandler != null) {
            timeHandler.scheduleTimeout();
        }
    }

    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the enter animation applies to this launch.
        overridePendingTransition(R.anim.bottom_in, 0);

        super.onCreate(savedInstanceState);

        showSplash = getIntent().getBooleanExtra(EXTRA_SHOW_SPLASH,true);

        ActivityHelper.init(this);

        setContentView(R.layout.common_relativelayout_wrapper);

        // With a splash, setup waits for onWindowFocusChanged. Without one, views are built now
        // and HomeReadyEvent is posted through the handler, so it is delivered after onCreate
        // returns; HomeInitEvent and SplashFinishEvent are not posted on this path.
        if (showSplash){
            splashFragment = SplashFragment.show(this);
        }else {
            initViews();
            bindListeners();
            getHandler().post(HomeActivity::postHomeReadyEvent);
        }
    }

    /**
     * Static, so the method reference posted in onCreate does not capture the activity.
     */
    static void postHomeReadyEvent(){
        EventBusHelper.post(new HomeReadyEvent());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Tracer.verbose("HomeActivity onWindowFocusChanged "+hasFocus);
        // Each focus regain pushes the current effect path to the call fragment, e.g. after
        // returning from FaceGradeActivity.
        if (hasFocus && callFragment!=null){
            callFragment.setFilterPath(EffectManager.getInstance().getCurrentEffectPath());
        }
        // initialized is set before posting, so a second focus event cannot queue setup twice. The
        // init events go in a later message than the view setup, so subscribers run after the
        // views exist.
        if (hasFocus && !initialized) {
            initialized = true;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    initViews();
                    bindListeners();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            postInitEvents();
                        }
                    });
                }
            });
        }
    }

    /**
     * Order matters here. The layout is inflated into the wrapper before ButterKnife.bind, so the
     * fields can find their views. Fragments are created before setupViewPager (the adapter
     * returns profileFragment) and before bindListeners, which uses the pager and fragments. The
     * permission result comes back through the REQ_RUNTIME_SYSTEM branch.
     */
    final void initViews(){
        initialized = true;
        LayoutInflater.from(this).inflate(R.layout.activity_home, (ViewGroup) findViewById(R.id.common_relativelayout), true);
        ButterKnife.bind(this);
        timeoutAnimation = (LottieAnimationView) findViewById(R.id.home_lottie_timeout);
        alreadyAnimation = (LottieAnimationView) findViewById(R.id.home_lottie_already);
        requestCameraAndMicPermissions();
        FaceModelInstaller.init(this);
        initFragments();
        setupViewPager();
        mBottomOperateLayout.setViewPager(mViewPager);
        ICallService.getInstance().resetCall();
        // Hides the animations here unless a time window has already been parsed.
        refreshCallAnimation();
        if (PreferenceFlags.isNewMagic()) {
            if (mBottomOperateLayout != null) {
                mBottomOperateLayout.setMagicIcon(R.drawable.connect_new_magic);
            }
            BottomOperateLayout.setMagicIconRes(R.drawable.connect_new_magic);
        }
        // The call window (StringPair) and the effect list come from the server.
        MetaInfoManager.getInstance().refreshMeta();
        EffectManager.getInstance().fetchRemoteEffects();
    }

    final void postInitEvents() {
        EventBusHelper.post(new HomeInitEvent());
        EventBusHelper.post(new HomeReadyEvent());
        // Home is ready: the splash shown in onCreate goes.
        EventBusHelper.post(new SplashFinishEvent());
        // Repeats the filter handoff from onWindowFocusChanged, since that ran before the
        // fragments existed.
        if (callFragment != null) {
            callFragment.setFilterPath(EffectManager.getInstance().getCurrentEffectPath());
        }
    }

    /**
     * Reuses one fragment, added to android.R.id.content only the first time so it sits over the
     * whole screen. It is registered on the event bus on each show, matched by the unregister in
     * hideEffectFragment. commitAllowingStateLoss avoids an exception if state was already saved.
     */
    private void showEffect() {
        if (effectFragment == null) {
            effectFragment = new EffectFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out);
        if (!effectFragment.isAdded()) {
            transaction.add(android.R.id.content, effectFragment, "EffectFragment");
        }
        transaction.show(effectFragment);
        EventBusHelper.register(effectFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Acts only when the holder carries the current panel. Closing also clears the new-magic
     * marker: the icon goes back to the plain one and the preference flag is reset.
     */
    private void hideEffectFragment(EffectFragment fragment) {
        if (effectFragment != null && effectFragment == fragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out);
            if (effectFragment.isAdded()) {
                transaction.hide(effectFragment);
            }
            EventBusHelper.unregister(effectFragment);
            mBottomOperateLayout.setMagicIcon(R.drawable.connect_magic);
            BottomOperateLayout.setMagicIconRes(R.drawable.connect_magic);
            PreferenceFlags.setNewMagic(false);
            transaction.commitAllowingStateLoss();
        }
    }

    final void bindListeners() {
        //底部虚化栏魔法按钮监听
        mBottomOperateLayout.setOnMagicClickListener(this::onMagicClick);
        mEnterFaceDetect.setOnClickListener(this::onFaceDetectClick);
        mBottomOperateLayout.setOnMakeCallClickListener(this::onMakeCallClick);
        mBottomOperateLayout.setOnProfileClickListener(this::onProfileClick);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 is the profile, refreshed on each visit. The face-detect entry shows only
                // on page 0, and the animations are recomputed because they require page 0.
                if (position == 1) {
                    profileFragment.refresh();
                }
                refreshCallAnimation();
                setFaceDetectVisible(position==0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Registered with the shared call service, whose callbacks drive the control resets in
        // callEventListener.
        ICallService.getInstance().addListener(callEventListener);
    }

    /**
     * While the effect panel is open, every button, the hint and face detection are hidden and the
     * pager is locked; the EffectFragmentHolder handler undoes this.
     */
    final void onMagicClick(View view){
        showEffect();
        mBottomOperateLayout.setHintVisible(false);
        mBottomOperateLayout.setButtonsVisible(false, false, false);
        setFaceDetectVisible(false);
        mViewPager.setScrollable(false);
    }

    final void onFaceDetectClick(View view){
        FaceGradeActivity.launch(this,"SOURCE_ONLY");
    }

    final void onMakeCallClick(View view){
        // From the profile page the first tap only returns to page 0; a second tap starts
        // matching.
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0, true);
        } else {
            mBottomOperateLayout.setHintVisible(false);
            mBottomOperateLayout.dismissHint();
            // When matching can start, only the first button stays and the pager locks. Both
            // animations are stopped whether or not a match starts.
            if (AppHelper.canStartMatch()) {
                mViewPager.setScrollable(false);
                mBottomOperateLayout.setButtonsVisible(true, false, false);
                setFaceDetectVisible(false);
                matchFragment.startMatch();
            }
            if (alreadyAnimation.isShown()) {
                alreadyAnimation.setVisibility(View.GONE);
            }
            if (timeoutAnimation.isShown()) {
                timeoutAnimation.cancelAnimation();
            }
        }
    }

    final void onProfileClick(View view){
        mBottomOperateLayout.setHintVisible(false);
        mViewPager.setCurrentItem(1, true);
    }

    /**
     * Extends the empty listener, so only the callbacks that matter here are overridden.
     */
    private CallEventListener callEventListener = new CallEventListener.EmptyCallEventListener() {
        @Override
        public void onCallEnded() {
            handleQqReceived(null);
        }

        @Override
        public void onOppositeEnterRoom(String peer) {
            matchFragment.resetMatchView();
        }

        @Override
        public void onFirstFrameReceived(int width, String peer) {

        }

        @Override
        public void onExitRoomSuccess(int width, String peer, String hangupType) {
            // An "auto_exit" hangup changes nothing. Otherwise, when startCameraThread() returns
            // true or matching is not allowed, all controls return. If not, a new match starts at
            // once with only the first button shown and the pager locked. startCameraThread() is
            // called as part of the condition, so it runs on each such exit.
            if (!"auto_exit".equals(hangupType)) {
                matchFragment.resetMatchView();
                if (callFragment.startCameraThread() || !AppHelper.canStartMatch()) {
                    mBottomOperateLayout.setButtonsVisible(true, true, true);
                    setFaceDetectVisible(true);
                    mViewPager.setScrollable(true);
                } else {
                    mBottomOperateLayout.setButtonsVisible(true, false, false);
                    setFaceDetectVisible(false);
                    matchFragment.startMatch();
                    mViewPager.setScrollable(false);
                }
                refreshCallAnimation();
            }
        }

        @Override
        public void onSendQqResult(int width, String peer, String hangupType) {
            // Same handling as onExitRoomSuccess; only the order of startMatch and the control
            // changes differs.
            if (!"auto_exit".equals(hangupType)) {
                matchFragment.resetMatchView();
                if (callFragment.startCameraThread() || !AppHelper.canStartMatch()) {
                    mBottomOperateLayout.setButtonsVisible(true, true, true);
                    setFaceDetectVisible(true);
                    mViewPager.setScrollable(true);
                } else {
                    matchFragment.startMatch();
                    mBottomOperateLayout.setButtonsVisible(true, false, false);
                    setFaceDetectVisible(false);
                    mViewPager.setScrollable(false);
                }
                refreshCallAnimation();
            }
        }
    };

    /**
     * Records a statistics event, then posts a PushEvent tagged "ReceivedQQ"; the call-end path
     * passes null as its payload.
     */
    private void handleQqReceived(String s) {
        StatisticsAgent.onEvent("receive_qq");
        EventBusHelper.post(new PushEvent("ReceivedQQ", s));
    }

    private void initFragments() {
        profileFragment = new ProfileFragment();
        callFragment = new CallFragment();
        // The call view's mask is on only when no splash is shown.
        callFragment.setMaskEnabled(!showSplash);
        matchFragment = new MatchFragment();
        effectFragment = new EffectFragment();
        // Each effect choice goes straight to the call fragment as its filter path.
        effectFragment.setListener(new EffectSelectListener() {
            @Override
            public void onEffectSelected(String path) {
                callFragment.setFilterPath(path);
            }
        });
    }

    private void setupViewPager() {
        // The call fragment gets its own container, so it stays outside the pager's pages.
        getSupportFragmentManager().beginTransaction().add(R.id.home_call_container, callFragment).commit();
        // FragmentPagerAdapter calls getItem only when a position has no cached fragment. Page 0
        // is an empty Fragment, and matching lives in home_match_container. The count is fixed at
        // 2, and any other position would return null.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = new Fragment();
                        break;
                    case 1:
                        fragment = profileFragment;
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mViewPager.setCurrentItem(0);
        getSupportFragmentManager().beginTransaction().add(R.id.home_match_container, matchFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on only while in the foreground. The resumed flag lets
        // refreshCallAnimation stop both animations when the activity is paused.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resumed = true;
        refreshCallAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resumed = false;
        refreshCallAnimation();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 权限授予回调
        if (requestCode == REQ_RUNTIME_SYSTEM) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the camera is now granted, callFragment.onResume is called so the camera can
                // start without leaving the screen.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    callFragment.onResume();
                }
            }
        } else if (requestCode == REQ_RUNTIME_LOCATION) {
            // openHome runs after any location answer, granted or not.
            matchFragment.openHome();
        }
    }

    /**
     * Gathers every permission not yet granted and asks for all of them in one request. Below API
     * 23 permissions are granted at install time, so nothing is requested. Statistics events are
     * sent for the camera, mic and phone-state requests.
     */
    private void requestCameraAndMicPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
                StatisticsAgent.onEvent("request_camera_permission");

            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                StatisticsAgent.onEvent("request_mike_permission");
            }
            if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WAKE_LOCK);
            }

            if (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }

            if (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                StatisticsAgent.onEvent("request_photo_permission");
            }

            if (permissions.size() != 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]),
                        REQ_RUNTIME_SYSTEM
                );
            }
        }
    }

    /**
     * Returns true when both location permissions are already held or the API is below 23.
     * Otherwise it requests the missing ones and returns false, e.g. with only coarse location
     * missing it asks for that one and returns false; the answer arrives under
     * REQ_RUNTIME_LOCATION.
     */
    public boolean cancelToast() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                StatisticsAgent.onEvent("request_location_permission");
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }


            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]),
                        REQ_RUNTIME_LOCATION);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Priority order: close an open effect panel through the same event its own close uses;
        // otherwise return to page 0; otherwise require a second press to quit.
        if (effectFragment != null && effectFragment.isVisible()) {
            EventBusHelper.post(new EffectFragmentHolder(effectFragment));
        } else if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
        } else {
            //2秒内再次按返回键才退出
            long currentPressTime = System.currentTimeMillis();
            // lastBackPressTime starts at 0, so the first press only shows the tip. Example: a
            // press at 10000 ms shows the tip; a press at 11500 ms (1500 ≤ 2000) finishes; a press
            // at 12500 ms instead (2500 > 2000) shows the tip again and restarts the interval.
            if (currentPressTime - lastBackPressTime > 2000) {
                lastBackPressTime = currentPressTime;
                postToast(getString(R.string.press_again_quit_tip));
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ToastUtil.cancelToast();
        // Logs out of the live SDK and releases the shared call service when home is destroyed.
        ILiveLoginManager.getInstance().iLiveLogout(null);
        ICallService.getInstance().release();
        if (mBottomOperateLayout != null) {
            mBottomOperateLayout.release();
        }
        if (timeoutAnimation != null) {
            timeoutAnimation.cancelAnimation();
        }
        if (alreadyAnimation != null) {
            alreadyAnimation.cancelAnimation();
        }
        if (timeReceiver != null) {
            timeReceiver.unregister(this);
        }
        if (timeHandler != null) {
            // Dropping all pending messages stops scheduled refreshes from touching the animations
            // after destroy.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    public static void start(Context context){
        // Opens home without the splash.
        start(context,false);
    }

    public static void start(Context context,boolean showSplash) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(EXTRA_SHOW_SPLASH,showSplash);
        context.startActivity(intent);
    }


    /**
     * Each value is "H:M:S". The fields are applied to today's date in the default time zone, and
     * the millisecond field is kept from the current time. For example "09:00:00" and "21:30:00"
     * give startTime at today 09:00:00 and endTime at today 21:30:00. A string with fewer than
     * three parts throws ArrayIndexOutOfBoundsException, and a non-number throws
     * NumberFormatException; onEvent catches both.
     */
    private void parseCallTimeWindow(String startValue, String endValue) {
        String[] tartSplits = startValue.split(":");
        int startHour = Integer.valueOf(tartSplits[0]);
        int startMin = Integer.valueOf(tartSplits[1]);
        int startSec = Integer.valueOf(tartSplits[2]);

        String[] endSplits = endValue.split(":");
        int endHour = Integer.valueOf(endSplits[0]);
        int endMin = Integer.valueOf(endSplits[1]);
        int endSec = Integer.valueOf(endSplits[2]);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMin);
        cal.set(Calendar.SECOND, startSec);
        startTime = cal.getTimeInMillis();

        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMin);
        cal.set(Calendar.SECOND, endSec);
        endTime = cal.getTimeInMillis();


    }

    /**
     * Created from a main-thread subscriber, so its messages run on the main thread, where
     * refreshCallAnimation touches views.
     */
    private class TimeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            refreshCallAnimation();
        }

        /**
         * Arms one message for the next window start and one for the next window end, 1000 ms past
         * each edge so the refresh sees the new state. Example with a 09:00–21:00 window: at 08:00
         * the delays are 1h+1s and 13h+1s; at 12:00 they are 21h+1s (tomorrow's start) and 9h+1s;
         * at 22:00 they are 11h+1s and 23h+1s. If now equals endTime exactly, no branch matches
         * and both fire after 1 s.
         */
        void scheduleTimeout() {
            long now = System.currentTimeMillis();
            if (startTime == 0 || endTime == 0 || timeoutAnimation == null || alreadyAnimation == null) {
                return;
            }
            long canChatTimeDistance = 0;
            long timeOutDistance = 0;
            // Clears earlier schedules first, so repeated calls leave only one pair of messages
            // pending.
            removeCallbacksAndMessages(null);
            removeMessages(MSG_WHAT_TIMEOUT);
            removeMessages(MSG_WHAT_CAN_CHAT);
            if (now < startTime) {
                canChatTimeDistance = startTime - now;
                timeOutDistance = endTime - now;
            } else if (now < endTime) {
                canChatTimeDistance = startTime + 24 * 60 * 60 * 1000 - now;
                timeOutDistance = endTime - now;
            } else if (now > endTime) {
                canChatTimeDistance = startTime + 24 * 60 * 60 * 1000 - now;
                timeOutDistance = endTime + 24 * 60 * 60 * 1000 - now;
            }
            canChatTimeDistance += 1000;
            timeOutDistance += 1000;
            Tracer.warnWithTag("TimeHandler", "canChatTimeDistance : " + canChatTimeDistance + ",timeOutDistance: " + timeOutDistance);
            sendMessageDelayed(Message.obtain(this, MSG_WHAT_CAN_CHAT), canChatTimeDistance);
            sendMessageDelayed(Message.obtain(this, MSG_WHAT_TIMEOUT), timeOutDistance);

        }

    }

    private void refreshCallAnimation() {
        // Returns before initViews has looked up the animation views.
        if (alreadyAnimation == null || timeoutAnimation == null) {
            return;
        }
        boolean match = mViewPager.getCurrentItem() == 0;
        boolean callButtonVisible = mBottomOperateLayout.isMakeCallVisible();
        // Both animations are hidden unless the activity is resumed, a window has been parsed,
        // page 0 is showing and the call button is visible.
        if (!resumed || !timeReady || !match || !callButtonVisible) {
            alreadyAnimation.removeCallbacks(playAlreadyRunnable);
            if (alreadyAnimation.isAnimating()) {
                alreadyAnimation.cancelAnimation();
                alreadyAnimation.setVisibility(View.GONE);
            } else if (alreadyAnimation.getVisibility() == View.VISIBLE) {
                callAnimating = false;
                alreadyAnimation.setVisibility(View.GONE);
            }
            if (timeoutAnimation.isAnimating()) {
                timeoutAnimation.cancelAnimation();
                timeoutAnimation.setVisibility(View.GONE);
            }
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Moves the window forward a whole day at a time until its end is in the future. For
        // example, a 09:00–21:00 window parsed yesterday is moved once when checked at 10:00
        // today.
        while (currentTime >= endTime) {
            startTime += 24 * 60 * 60 * 1000L;
            endTime += 24 * 60 * 60 * 1000L;
        }
        //判断当前时间是否在限制时间内
        canChat = (currentTime < endTime && currentTime >= startTime);
        Tracer.warnWithTag("Time", "controllerCallAnimationByTime startTime:" + startTime + " endTime " + endTime + "now" + currentTime + "canChat" + canChat);
        if (canChat) {
            if (timeoutAnimation.isAnimating()) {
                timeoutAnimation.cancelAnimation();
                timeoutAnimation.setVisibility(View.GONE);
            }
            // Inside the window, the scan icon is set and the single-run animation starts 2 s
            // later, only once per window because of callAnimating. Its end listener hides the
            // view afterward.
            if (!callAnimating && !alreadyAnimation.isAnimating()) {
                callAnimating = true;
                mBottomOperateLayout.setCenterIcon(R.drawable.connect_btn_scan);
                alreadyAnimation.setVisibility(View.VISIBLE);
                alreadyAnimation.postDelayed(playAlreadyRunnable, 2000);
                alreadyAnimation.loop(false);
                alreadyAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        alreadyAnimation.setVisibility(View.GONE);
                    }
                });

            }
        } else {
            if (alreadyAnimation.isAnimating()) {
                alreadyAnimation.cancelAnimation();
                alreadyAnimation.setVisibility(View.GONE);
            }
            if (!timeoutAnimation.isAnimating()) {
                // Outside the window, the rest icon is set and the timeout animation loops, but
                // only while the call button is visible.
                if (mBottomOperateLayout.isMakeCallVisible()) {
                    callAnimating = false;
                    mBottomOperateLayout.setCenterIcon(R.drawable.connect_btn_scan_rest);
                    timeoutAnimation.setVisibility(View.VISIBLE);
                    timeoutAnimation.playAnimation();
                    timeoutAnimation.loop(true);
                    timeoutAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            timeoutAnimation.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts one playback of the in-window animation; loop(false) was set before this runs, and
     * the end listener then hides the view.
     */
    final void stopAlreadyAnimation(){
        alreadyAnimation.playAnimation();
    }

}
