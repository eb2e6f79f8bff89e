package manager;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

/**
 * State of the Me tab that outlives a configuration change: the learn record behind its three
 * counters (null until one is set; the tab then shows "0").
 */
public class UserManager extends AndroidViewModel {

    public LearnRecord learnRecord;

    public UserManager(@NonNull Application application) {
        super(application);
    }

    public LearnRecord getLearnRecord() {
        return learnRecord;
    }

    /**
     * The three learn-time counters shown on the Me tab.
     */
    public static class LearnRecord {
        public int learnTime1;
        public int learnTime2;
        public int learnTime3;

        public int getLearnTime1() {
            return learnTime1;
        }

        public int getLearnTime2() {
            return learnTime2;
        }

        public int getLearnTime3() {
            return learnTime3;
        }
    }
}
