/*
 * Holds the state of an exercise session: the question list, the current position, an error tally
 * and a time limit. It turns that state into JSON request bodies for the server. initExercises
 * must run first to install the list and reset the counters, after which the navigation methods
 * move currentIndex within bounds. Answered, correct and wrong tallies are computed from the same
 * list both for the submitted grade and for an Observable that emits one count and completes.
 */
package app.exercise;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.util.DateUtils;
import app.util.ListUtils;
import app.util.StringUtils;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.rentevel.ExerciseCount;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.model.test.TestQuestionIntentData;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RenteVelViewModel extends AndroidViewModel {

  public List<RenteVelEntity> exerciseList;
  public int currentIndex;
  public int errorCount;
  public long timeLimit;

  public RenteVelViewModel(@NonNull Application application) {
    super(application);
  }

  /**
   * The grade is the share of correct answers scaled to 100 and truncated: with 40 questions and
   * 37 correct, f is 2.5 and the grade is 92. The submitted record lists every question, answered
   * or not.
   */
  public RequestBody buildSubmitBody(TestQuestionIntentData data,long examTime) {
    ExerciseCount exerciseCount = new ExerciseCount();
    if (ListUtils.isNotEmpty(exerciseList)){
      exerciseCount.setTotalNum(exerciseList.size());
      for (RenteVelEntity exercise : exerciseList) {
        if (exercise!=null && exercise.isAnswered()){
          exerciseCount.setAnsweredNum(exerciseCount.getAnsweredNum()+1);

          if (exercise.isCorrect()){
            exerciseCount.setTrueNum(exerciseCount.getTrueNum()+1);
          }else {
            exerciseCount.setFalseNum(exerciseCount.getFalseNum()+1);
          }
        }
      }
    }
    // A null or empty list divides by 100 instead of zero; no answers are counted then, so the
    // grade comes out 0.
    float f=100f/(exerciseCount.getTotalNum()>0?exerciseCount.getTotalNum():100);
    int grade= (int) (f*exerciseCount.getTrueNum());
    JSONObject obj = new JSONObject();
    try {
      obj.put("examGrade", String.valueOf(grade));
      obj.put("examNum", String.valueOf(exerciseCount.getAnsweredNum()));
      obj.put("studentId", XPXTApp.getUserInfo().getId());
      obj.put("subject", StringUtils.orEmpty(data.getSubject()));
      // examTime is in milliseconds and is turned into whole seconds before formatting.
      obj.put("usedTime", DateUtils.formatSeconds(examTime/1000));
      obj.put("appTag", "app");
      JSONArray recordArray=new JSONArray();

      if (ListUtils.isNotEmpty(exerciseList)){
        for (RenteVelEntity exercise : exerciseList) {

          // answerNames is read as a pair: whether entries 0 and 1 match decides the isAnswer
          // value, and entry 1 is sent as the student's answer.
          String[] answerNames = exercise.getAnswerNames();
          JSONObject questionObj = new JSONObject();
          String tv;
          if (answerNames[0].equals(answerNames[1])){
            tv=  XPXTApp.getConfig().trueValue ;
          }else {
            tv= XPXTApp.getConfig().falseValue;
          }
          questionObj.put("isAnswer",tv);
          questionObj.put("questionId",StringUtils.orEmpty(exercise.getId()));
          questionObj.put("studentAnswer",answerNames[1]);

          recordArray.put(questionObj);
        }
      }

      obj.put("recordAddDtoList", recordArray);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return RequestBody.create(MediaType.parse("application/json"),
            obj.toString());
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
  public RequestBody buildSubjectBody(TestQuestionIntentData data) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("subject", StringUtils.orEmpty(data.getSubject()));
      obj.put("drivingType",StringUtils.orEmpty(data.getDrivingType()));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return RequestBody.create(MediaType.parse("application/json"),
            obj.toString());
  }

  /**
   * Counts the same way as buildSubmitBody and also records currentIndex, then emits exactly one
   * ExerciseCount before completing. With a null or empty list it emits a count with nothing set.
   */
  private void emitExerciseCount(ObservableEmitter<ExerciseCount> emitter) throws Exception {
    ExerciseCount exerciseCount = new ExerciseCount();
    if (ListUtils.isNotEmpty(exerciseList)){
      exerciseCount.setTotalNum(exerciseList.size());

      exerciseCount.setCurrentIndex(currentIndex);
      for (int i = 0; i < exerciseList.size(); i++) { RenteVelEntity exercise = exerciseList.get(i);
        if (exercise!=null && exercise.isAnswered()){
          exerciseCount.setAnsweredNum(exerciseCount.getAnsweredNum()+1);
          if (exercise.isCorrect()){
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

  public void initExercises(List<RenteVelEntity> exerciseList) {
    setExerciseList(exerciseList); setCurrentIndex(0); setErrorCount(0);
    // 45 minutes expressed in milliseconds.
    setTimeLimit(45*60*1000L);
  }

  public Observable<ExerciseCount> createExerciseCountObservable(){ return Observable.create(this::emitExerciseCount);
  }

  /**
   * A null or empty list counts as both first and last, so the navigation methods then do nothing.
   */
  public boolean isAtFirst() {
    return exerciseList == null || exerciseList.size() <= 0 || currentIndex == 0;
  }

  public boolean isAtLast() {
    return exerciseList == null || exerciseList.size() <= 0 || currentIndex>=exerciseList.size()-1;
  }

  public void previousQuestion() { if (!isAtFirst()){ setCurrentIndex(currentIndex-1); }
  }
  public void nextQuestion() { if (!isAtLast()){ setCurrentIndex(currentIndex+1);
    }
  }

  /**
   * Each question is worth 100/size points, and the check passes while the lost points stay at or
   * below 10. With 50 questions f is 2, so five errors give 10 and pass, while a sixth gives 12
   * and fails. An empty list uses 100 as the size, which allows ten errors.
   */
  public boolean recordErrorAndCheckPass() {
    errorCount++;
    setErrorCount(errorCount);
    int size = exerciseList == null ? 0 : exerciseList.size();
    if (size <= 0) { size = 100;
    } float f = 100f / size;
    float errorScore = errorCount * f;
    Log.e("TestScore", "errorScore:" + errorScore + ",errorCount:" + errorCount + ",f:" + f);
    return errorScore <= 10f;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Returns null rather than throwing when the list is empty or the index is out of range.
   */
  public RenteVelEntity getCurrentExercise() {
    return ListUtils.isNotEmpty(exerciseList) && currentIndex >= 0 && currentIndex < exerciseList.size() ? exerciseList.get(currentIndex) : null;
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }

  public List<RenteVelEntity> getExerciseList() {
    return exerciseList;
  }

  public void setExerciseList(List<RenteVelEntity> exerciseList) {
    this.exerciseList = exerciseList;
  }

  public long getTimeLimit() {
    return timeLimit;
  }

  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }
}
