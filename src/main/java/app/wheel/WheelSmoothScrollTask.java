/*
 * Eases a wheel view toward a target offset on a timer by moving a tenth of the remaining distance
 * each tick, at least one unit, and posting a redraw. It cancels itself and reports the selected
 * item once within one unit of the target, or on reaching either end of a non-looping wheel.
 */
package app.wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

public final
class WheelSmoothScrollTask extends TimerTask {
    public final WheelView wheelView;
    public int initialDistance;
    public int remaining;
    public int step;

    public WheelSmoothScrollTask(WheelView wheelView, int target) {
        this.wheelView = wheelView;
        this.initialDistance = target;
        this.remaining = Integer.MAX_VALUE;
        this.step = 0;
    }

    @Override
    public final void run() {
        // First run: start from the full distance.
        if (this.remaining == Integer.MAX_VALUE) {
            this.remaining = this.initialDistance;
        }

        // For example, remaining 50 gives steps 5, 4, 4, 3; once a tenth truncates to zero the
        // step becomes 1 or -1, so the motion still finishes.
        this.step = (int)((float)this.remaining * 0.1F);
        if (this.step == 0) {
            if (this.remaining < 0) {
                this.step = -1;
            } else {
                this.step = 1;
            }
        }

        // Checked after the step is computed but before moving, so a remaining distance of 1 or -1
        // ends the scroll without a final move.
        if (Math.abs(this.remaining) <= 1) {
            this.wheelView.cancelFuture();
            this.wheelView.getHandler().sendEmptyMessage(3000);
        } else {
            WheelView view = this.wheelView;
            view.setTotalScrollY(view.getTotalScrollY() + this.step);
            float itemHeight;
            float top;
            float bottom;
            if (!this.wheelView.isLoop()) {
                itemHeight = this.wheelView.getItemHeight();
                top = (float)(-this.wheelView.getInitPosition()) * itemHeight;
                bottom = (float)(this.wheelView.getItemsCount() - 1 - this.wheelView.getInitPosition()) * itemHeight;
                // Reaching or passing either end undoes this tick's step and ends the scroll
                // there, instead of pushing past the first or last item.
                if (this.wheelView.getTotalScrollY() <= top || this.wheelView.getTotalScrollY() >= bottom) {
                    view = this.wheelView;
                    view.setTotalScrollY(view.getTotalScrollY() - this.step);
                    this.wheelView.cancelFuture();
                    this.wheelView.getHandler().sendEmptyMessage(3000);
                    return;
                }
            }

            this.wheelView.getHandler().sendEmptyMessage(1000);
            // remaining shrinks by the step actually applied, keeping the same sign until it
            // reaches the stop range.
            this.remaining -= this.step;
        }
    }

}
