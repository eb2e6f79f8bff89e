/*
 * Implements an on/off switch built from an inflated container and a cursor image that the user
 * can tap or drag. Touches on the cursor move it by direct layout calls, clamped inside the
 * container. A tap toggles through onClick, while a drag settles by comparing the cursor's centre
 * with the container's middle. Requested changes pass through an optional StateChangeInterceptor;
 * changeChecked then picks a direction and cursorMove plays a 100 ms slide. When the slide ends,
 * the bounds fields are updated, a handler message lays the cursor out again, and isChecked flips
 * and the listener is told.
 */
package com.brinenix.hf.xpxt.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galmevex.xpxt.R;

/**
 * 自定义switchview
 */
public class SwitchView extends LinearLayout implements View.OnClickListener {
    private RelativeLayout sv_container;// 开关总控件
    private ImageView iv_switch_cursor;// 开关游标控件
    private Context context;

    private OnCheckedChangeListener onCheckedChangeListener;

    /**
     * When false, the cursor's touch listener does not consume events, so the cursor cannot be
     * dragged.
     */
    private boolean isGestureEnable = true;//是否可以手势滑动开关,默认true

    /**
     * Measured in raw screen x pixels between ACTION_DOWN and ACTION_UP; a movement under 5 counts
     * as a tap.
     */
    private static final float DISTANCE = 5.0f;//小于此移动距离视为点击
    /**
     * Starts true, and onLayout reapplies it through setChecked, so the cursor first appears on
     * the on side unless setChecked is called with false.
     */
    private boolean isChecked = true;//开关default状态
    private float startX;
    private float endX;
    // 开关控件左，右边界
    private int bg_left;
    private int bg_right;
    // 游标左，上，右，下边界
    private int cursor_left;
    private int cursor_top;
    private int cursor_right;
    private int cursor_bottom;

    // 游标移动方向标志
    private static final int FLAG_MOVE_TRUE = 1;
    private static final int FLAG_MOVE_FALSE = 2;
    private int currentFlag = FLAG_MOVE_TRUE;

    /**
     * 开关状态是否需要改变
     */
    private boolean checkedChange = false;

    private Animation animation;

    /**
     * Pixels kept between the cursor and the container's left or right edge in every clamp and end
     * position.
     */
    private int margin = 1;// 开关游标左和右的间隙

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout and returns this view, which is why
        // onClick tests view == this.
        View mLayout = inflater.inflate(R.layout.view_switch, this);
        mLayout.setOnClickListener(this);
        sv_container = mLayout.findViewById(R.id.sv_container);
        iv_switch_cursor = mLayout.findViewById(R.id.iv_switch_cursor);
        // The cursor is not clickable, so its touches are handled entirely by the listener below.
        iv_switch_cursor.setClickable(false);
        iv_switch_cursor.setOnTouchListener(new OnTouchListener() {
            // Raw x of the previous event, so each ACTION_MOVE shifts the cursor only by the
            // change since the last one.
            int lastX;// 上次相对的x坐标

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isEnabled()) {
                    return false;
                }
                if (!isGestureEnable) {//不可以滑动
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        lastX = (int) event.getRawX();
                        cursor_left = v.getLeft();
                        cursor_top = v.getTop();
                        cursor_right = v.getRight();
                        cursor_bottom = v.getBottom();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: lastX 100 and a new raw x of 112 give dx 12, which moves both
                        // cursor edges 12 pixels right.
                        int dx = (int) event.getRawX() - lastX;
                        cursor_left = v.getLeft() + dx;
                        cursor_right = v.getRight() + dx;
                        // Clamping keeps the cursor inside the margins: with bg_left 0, bg_right
                        // 100, margin 1 and a 40-pixel cursor, left stops at 1, and right stops at
                        // 99 with left at 59.
                        if (cursor_left <= bg_left + margin) {
                            cursor_left = bg_left + margin;
                            cursor_right = cursor_left + v.getWidth();
                        }
                        if (cursor_right >= bg_right - margin) {
                            cursor_right = bg_right - margin;
                            cursor_left = cursor_right - v.getWidth();
                        }
                        v.layout(cursor_left, cursor_top, cursor_right,
                                cursor_bottom);

                        lastX = (int) event.getRawX();

                        // The background previews the state the drag would settle on, using the
                        // same test as calculateIscheck. With a width of 100 the middle is 50, and
                        // a 40-pixel cursor at left 35 has its centre at 55, so the on background
                        // shows.
                        float center = (float) ((bg_right - bg_left) / 2.0);// 控件宽度中间值
                        float cursor_center = (float) ((cursor_right - cursor_left) / 2.0);// 游标宽度中间值
                        if (cursor_left + cursor_center > center) {
                            sv_container.setBackgroundResource(R.drawable.bg_switch_on);// 开
                        } else {
                            sv_container.setBackgroundResource(R.drawable.bg_switch_off);// 关
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        endX = event.getRawX();
                        if (Math.abs(startX - endX) < DISTANCE) {
                            // This tap path goes through onClick, so the interceptor is consulted.
                            onClick(SwitchView.this);
                        } else {
                            // A real drag settles by cursor position, which also consults the
                            // interceptor when the target differs from the current state.
                            calculateIscheck();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        calculateIscheck();// 根据游标位置切换开关
                        break;

                    default:
                        break;
                }

                // Returning true consumes ACTION_DOWN, which the later MOVE and UP events of the
                // gesture need in order to arrive here.
                return true;

            }


        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each layout pass reads the new bounds and snaps the cursor to the side of the current
        // state, with no animation or listener call.
        super.onLayout(changed, l, t, r, b);
        // 取得开关总控件及游标的边界
        bg_left = sv_container.getLeft();
        bg_right = sv_container.getRight();
        cursor_left = iv_switch_cursor.getLeft();
        cursor_top = iv_switch_cursor.getTop();
        cursor_right = iv_switch_cursor.getRight();
        cursor_bottom = iv_switch_cursor.getBottom();
        setChecked(isChecked());
    }

    @Override
    public void onClick(View view) {
        if (view == this) {
            if (interceptor != null) {
                // The interceptor receives the proposed state and decides whether and when to run
                // the toggle; the callback reads isChecked when it runs, not when the tap
                // happened.
                interceptor.onIntercept(!isChecked, () -> changeChecked(!isChecked));
            } else {
                changeChecked(!isChecked);
            }
        }
    }

    /**
     * 在开关状态需要改变时, 可以使用此接口调用当前状态取反的控制调用
     */
    public interface StateChangeControl {
        /**
         * 进行状态的取反
         */
        void doStateChange();
    }

    public interface StateChangeInterceptor {
        /**
         * @param isOpen  从开关状态来说, 当前是否需要设置为开
         * @param control 在使用开关的控制
         */
        void onIntercept(boolean isOpen, StateChangeControl control);
    }

    /**
     * When null, every requested change is applied at once.
     */
    private StateChangeInterceptor interceptor;

    public void setInterceptor(StateChangeInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * 根据游标位置切换开关
     */
    private void calculateIscheck() {
        float center = (float) ((bg_right - bg_left) / 2.0);// 控件宽度中间值
        float cursor_center = (float) ((cursor_right - cursor_left) / 2.0);// 游标宽度中间值
        // Same centre test as during the drag; target is the state that the cursor position points
        // to.
        final boolean target = cursor_left + cursor_center > center;
        if (interceptor != null && target != isChecked) {
            // A one-element array lets the callback record whether the interceptor ran it before
            // onIntercept returned.
            final boolean[] handled = {false};
            interceptor.onIntercept(target, () -> {
                handled[0] = true;
                changeChecked(target);
            });
            // If the interceptor does not run the callback at once, the cursor slides back to the
            // side of the current state with no flip; a later call to the callback still applies
            // target then.
            if (!handled[0]) {
                changeChecked(isChecked);
            }
        } else {
            changeChecked(target);
        }
    }

    private void changeChecked(boolean isChecked) {
        // isChecked itself is not changed here; checkedChange only marks that the end of the slide
        // should flip it, so a request for the current state just re-snaps the cursor.
        if (this.isChecked != isChecked) {
            checkedChange = true;
        } else {
            checkedChange = false;
        }
        if (isChecked) {
            currentFlag = FLAG_MOVE_FALSE;
        } else {
            currentFlag = FLAG_MOVE_TRUE;
        }
        cursorMove();
    }

    /**
     * 游标移动动画
     */
    private void cursorMove() {
        animation = null;
        int i;
        if (currentFlag == FLAG_MOVE_TRUE) {
            // Example: cursor_left 59, bg_left 0 and margin 1 give i = 58, a slide of 58 pixels
            // left; the right branch measures the gap to bg_right minus margin the same way.
            i = cursor_left - bg_left - margin;
            animation = new TranslateAnimation(0, -i, 0, 0);
        } else {
            i = bg_right - margin - cursor_right;
            animation = new TranslateAnimation(0, i, 0, 0);
        }
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // TranslateAnimation moves only the drawing, so the real bounds fields are set
                // here and then applied by the handler; the left case subtracts the same i and
                // ends at bg_left plus margin.
                if (currentFlag == FLAG_MOVE_TRUE) {

                    cursor_left -= i;
                    cursor_right = cursor_left + iv_switch_cursor.getWidth();
                } else {
                    cursor_right = bg_right - margin;
                    cursor_left = cursor_right - iv_switch_cursor.getWidth();
                }
                // 延时5毫秒后重新布局游标
                mHandler.sendEmptyMessageDelayed(100, 5);

                // The flip runs right after the delayed message is queued, so when the message
                // arrives 5 ms later the relayout shows the background of the new state; during
                // the 100 ms slide isChecked() still returns the old state.
                if (checkedChange) {
                    isChecked = !isChecked;
                    if (onCheckedChangeListener != null) {
                        onCheckedChangeListener.onCheckedChanged(isChecked);
                    }
                }
            }
        });
        iv_switch_cursor.startAnimation(animation);
    }

    // 处理事件
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_LAYOUT_CURSOR:
                    // Message 100 from onAnimationEnd lands here and applies the bounds fixed at
                    // the end of the slide.
                    iv_switch_cursor.layout(cursor_left, cursor_top, cursor_right, cursor_bottom);
                    if (isChecked) {
                        sv_container.setBackgroundResource(R.drawable.bg_switch_on);// 开
                    } else {
                        sv_container.setBackgroundResource(R.drawable.bg_switch_off);// 关
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private static final int HANDLE_LAYOUT_CURSOR = 100;

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * 是否设置可以通过手势滑动开关,默认值为true,可以滑动
     */
    public void setGestureEnable(boolean b) {
        this.isGestureEnable = b;
    }

    /**
     * 设置开关状态
     */
    public void setChecked(boolean isChecked) {
        // Sets the state at once, with no animation, interceptor or listener call; before the
        // first layout all bounds are 0, and onLayout applies the state again later.
        bg_left = sv_container.getLeft();
        bg_right = sv_container.getRight();
        cursor_left = iv_switch_cursor.getLeft();
        cursor_top = iv_switch_cursor.getTop();
        cursor_right = iv_switch_cursor.getRight();
        cursor_bottom = iv_switch_cursor.getBottom();

        this.isChecked = isChecked;
        if (isChecked) {// 判断是否开状态
            cursor_left = bg_right - margin - iv_switch_cursor.getWidth();
            cursor_right = bg_right - margin;
            iv_switch_cursor.layout(cursor_left, cursor_top, cursor_right,
                    cursor_bottom);
            sv_container.setBackgroundResource(R.drawable.bg_switch_on);// 开
        } else {
            // Moving left by i puts cursor_left at bg_left plus margin: with bg_left 0, margin 1
            // and cursor_left 59, i is 58 and the cursor lands at 1.
            int i = cursor_left - bg_left - margin;
            cursor_left = cursor_left - i;
            cursor_right = cursor_left + iv_switch_cursor.getWidth();
            iv_switch_cursor.layout(cursor_left, cursor_top, cursor_right,
                    cursor_bottom);
            sv_container.setBackgroundResource(R.drawable.bg_switch_off);// 关
        }
    }

    /**
     * 开关改变状态监听器
     */
    public interface OnCheckedChangeListener {
        /**
         * Called only at the end of a slide that changed the state, with the new value; setChecked
         * never calls it.
         */
        void onCheckedChanged(boolean isChecked);
    }

    /**
     * 设置开关改变状态监听器
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public ImageView getSwitchCursor() {
        return iv_switch_cursor;
    }
}
