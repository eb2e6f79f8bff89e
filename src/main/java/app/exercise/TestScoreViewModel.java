/*
 * Drives the review of a finished test by keeping the list of scored answers, a current position
 * and the exercise being shown. initScores starts at -1, before the first entry, so the first
 * nextQuestion lands on index 0. Request bodies ask for a question by id and name, or for the
 * neighbouring entry's question id. An Observable emits one summary of answered, correct and wrong
 * counts.
 */
package app.exercise;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.util.ListUtils;
import app.util.StringUtils;

import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.test.TestScoreEntity;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class TestScoreViewModel extends AndroidViewModel {

  public List<TestScoreEntity> scores;
  public int currentIndex; public RenteVelEntity currentExercise;

  public TestScoreViewModel(@NonNull Application application) {
    super(application);
  }

  /**
   * idList holds at most one id, the question just before or after currentIndex. When that
   * neighbour is out of range, the list is sent empty.
   */
  public RequestBody buildNeighborBody(boolean isNext) {
    JSONObject obj = new JSONObject();
    try {

      JSONArray questionJS = new JSONArray();
      int index = isNext ? currentIndex + 1 : currentIndex - 1;
      if (ListUtils.isNotEmpty(scores) && index >= 0 && index < scores.size()) { questionJS.put(
		    scores.get(index).getQuestionId());
      }
      obj.put("idList", questionJS);
    } catch (JSONException e) { e.printStackTrace();
    }
    return RequestBody.create(MediaType.parse("application/json"), obj.toString());
  }

  public RequestBody buildQuestionBody(RenteVelEntity currentExercise) {
    JSONObject obj = new JSONObject();
    try { obj.put("questionId",
			    StringUtils.orEmpty(currentExercise.getId()));
      obj.put("questionName",
			    StringUtils.orEmpty(currentExercise.getName()));
    } catch (JSONException e) { e.printStackTrace(); }
    return RequestBody.create(MediaType.parse("application/json"),
            obj.toString());
  }

  /**
   * An entry counts as answered only when its studentAnswer is non-empty and not the literal text
   * "null". currentIndex is stored only once at least one answered entry has been seen.
   */
  private void emitScoreCount(ObservableEmitter<ExerciseCount> emitter) throws Exception {
    ExerciseCount exerciseCount = new ExerciseCount();
    if (ListUtils.isNotEmpty(scores)){ exerciseCount.setTotalNum(scores.size());

      for (int i = 0; i < scores.size(); i++) { TestScoreEntity score = scores.get(i);
        if (score!=null && (!TextUtils.isEmpty(score.getStudentAnswer())) && !score.getStudentAnswer().equals("null")){
          exerciseCount.setAnsweredNum(exerciseCount.getAnsweredNum()+1);
          exerciseCount.setCurrentIndex(currentIndex);
          if (score.isAnswer()){
            exerciseCount.setTrueNum(exerciseCount.getTrueNum()+1);
          }else {
            exerciseCount.setFalseNum(exerciseCount.getFalseNum()+1);
          }
        }
      }
    }

    emitter.onNext(exerciseCount);
    emitter.onComplete();
  }

  public void initScores(List<TestScoreEntity> scores) { setScores(scores);
    setCurrentIndex(-1);
  }
  public Observable<ExerciseCount> createScoreCountObservable() { return Observable.create(this::emitScoreCount);
  }
  public boolean isAtFirst() { return scores == null || scores.size() <= 0 || currentIndex == 0;
  }
  public boolean isAtLast() { return scores == null || scores.size() <= 0 || currentIndex >= scores.size() - 1;
  }

  public void previousQuestion() { if (!isAtFirst()) { setCurrentIndex(currentIndex - 1);
    }
  }

  public void nextQuestion() { if (!isAtLast()) { setCurrentIndex(currentIndex + 1);
    }
  }

  public void navigate(boolean isNext) {
    if (isNext) { nextQuestion();
    } else { previousQuestion();
    }
  }

  /**
   * Uses the same index as buildNeighborBody but returns null where that method sends an empty
   * list; for example, with three entries and currentIndex 2, getNeighbor(true) returns null.
   */
  public TestScoreEntity getNeighbor(boolean isNext) {
    int index = isNext ? currentIndex + 1 : currentIndex - 1;
    if (ListUtils.isNotEmpty(scores) && index >= 0 && index < scores.size()) { return scores.get(index);
    }
    return null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public List<TestScoreEntity> getScores() {
    return scores;
  }

  public void setScores(List<TestScoreEntity> scores) {
    this.scores = scores;
  }

  public void setCurrentExercise(RenteVelEntity currentExercise) {
    this.currentExercise = currentExercise;
  }

  public RenteVelEntity getCurrentExercise(){
    return currentExercise;
  }
}
