/*
 * Runs repeatedly on a timer after a fling to scroll a wheel view. Speed drops by 20 each tick
 * until it is at most 20, and then the task cancels itself and asks the view's handler to snap
 * into place. Each moving tick shifts totalScrollY by velocity/100 and posts a redraw message, so
 * view state changes on the timer's thread while drawing happens through the handler.
 */
package app.wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

public final
class WheelFlingTask extends TimerTask {
    public final WheelView wheelView;
    public float velocity;
    public final float initialVelocity;

    public WheelFlingTask(WheelView wheelView, float velocityY) {
        this.wheelView = wheelView;
        this.initialVelocity = velocityY;
        // Integer.MAX_VALUE is a sentinel meaning the first run has not happened yet.
        this.velocity = Integer.MAX_VALUE;
    }

    @Override
    public final void run() {
        // First run: take the initial velocity, capped at 2000 either way.
        if (this.velocity == Integer.MAX_VALUE) {
            if (Math.abs(this.initialVelocity) > 2000.0F) {
                this.velocity = this.initialVelocity > 0.0F ? 2000.0F : -2000.0F;
            } else {
                this.velocity = this.initialVelocity;
            }
        }

        if (Math.abs(this.velocity) >= 0.0F && Math.abs(this.velocity) <= 20.0F) {
            this.wheelView.cancelFuture();
            // Message 2000 makes WheelMessageHandler start a FLING smooth scroll that settles on
            // an item.
            this.wheelView.getHandler().sendEmptyMessage(2000);
        } else {
            // For example, velocity 1500 scrolls 15 units this tick and becomes 1480 after the
            // decay below.
            int step = (int)(this.velocity / 100.0F);
            WheelView view = this.wheelView;
            view.setTotalScrollY(view.getTotalScrollY() - (float)step);
            float itemHeight;
            float top;
            float bottom;
            if (!this.wheelView.isLoop()) {
                itemHeight = this.wheelView.getItemHeight();
                top = (float)(-this.wheelView.getInitPosition()) * itemHeight;
                bottom = (float)(this.wheelView.getItemsCount() - 1 - this.wheelView.getInitPosition()) * itemHeight;
                // On a non-looping wheel, coming within a quarter item of either end moves that
                // limit to where this tick started. The check below then clamps back to it and
                // sets velocity to 40 or -40; after decay that is 20 or -20, which ends the fling
                // on the next tick.
                if ((double)this.wheelView.getTotalScrollY() - (double)itemHeight * 0.25D < (double)top) {
                    top = this.wheelView.getTotalScrollY() + (float)step;
                } else if ((double)this.wheelView.getTotalScrollY() + (double)itemHeight * 0.25D > (double)bottom) {
                    bottom = this.wheelView.getTotalScrollY() + (float)step;
                }

                if (this.wheelView.getTotalScrollY() <= top) {
                    this.velocity = 40.0F;
                    this.wheelView.setTotalScrollY((int)top);
                } else if (this.wheelView.getTotalScrollY() >= bottom) {
                    this.wheelView.setTotalScrollY((int)bottom);
                    this.velocity = -40.0F;
                }
            }

            if (this.velocity < 0.0F) {
                this.velocity += 20.0F;
            } else {
                this.velocity -= 20.0F;
            }

            this.wheelView.getHandler().sendEmptyMessage(1000);
        }
    }
}
