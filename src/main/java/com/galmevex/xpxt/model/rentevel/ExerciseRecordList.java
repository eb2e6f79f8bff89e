/*
 * Collects the answer state of an exercise set: summary counts, a map from question id to its
 * record, and four lists of question ids. Only the counts and the id lists go through Parcelable.
 * The map is left out, so an instance rebuilt from a parcel starts with no question records, and
 * getQuestionListMap creates an empty map on first use. hasTrueAnswer and countAnswers return cold
 * Observables. They look up each selected id in that map when subscribed, not when called, and
 * compare record tags against XPXTApp.getConfig().trueValue.
 */
package com.galmevex.xpxt.model.rentevel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galmevex.xpxt.application.XPXTApp;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class ExerciseRecordList implements Parcelable
{

    private int answerTotal;//已答题总数
    private int notAnswerTotal;//未答题总数
    private int total;//总数
    /**
     * Not written to the parcel; after unparceling it stays null until getQuestionListMap replaces
     * it with an empty map.
     */
    private Map<String, ExerciseRecordEntity> questionListMap;
    /**
     * The four id lists are parceled in the order true, false, none, already.
     */
    private List<String> answerTrueQuestionIds;
    private List<String> answerFalseQuestionIds;
    private List<String> answerNoneQuestionIds;
    private List<String> answerAlreadyQuestionIds;
    public static final Creator<ExerciseRecordList> CREATOR = new Creator<ExerciseRecordList>()
    {
        @Override
        public ExerciseRecordList createFromParcel(Parcel in)
        {
            return new ExerciseRecordList(in);
        }

        @Override
        public ExerciseRecordList[] newArray(int size)
        {
            return new ExerciseRecordList[size];
        }
    };

    /**
     * Starts every collection empty, so a hand-built instance never holds null lists.
     */
    public ExerciseRecordList()
    {
        questionListMap = new HashMap<>();
        answerTrueQuestionIds = new ArrayList<>();
        answerFalseQuestionIds = new ArrayList<>();
        answerNoneQuestionIds = new ArrayList<>();
        answerAlreadyQuestionIds=new ArrayList<>();
    }

    /**
     * Reads the three counts, then the four lists, in writeToParcel's order. questionListMap is
     * not restored.
     */
    public ExerciseRecordList(Parcel in)
    {
        answerTotal = in.readInt();
        notAnswerTotal = in.readInt();
        total = in.readInt();
        answerTrueQuestionIds = in.createStringArrayList();
        answerFalseQuestionIds = in.createStringArrayList();
        answerNoneQuestionIds = in.createStringArrayList();
        answerAlreadyQuestionIds=in.createStringArrayList();
    }

    public void setAnswerTotal(int answerTotal)
    {
        this.answerTotal = answerTotal;
    }

    public void setNotAnswerTotal(int notAnswerTotal)
    {
        this.notAnswerTotal = notAnswerTotal;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public List<String> getAnswerAlreadyQuestionIds()
    {
        return answerAlreadyQuestionIds;
    }

    public List<String> getAnswerFalseQuestionIds()
    {
        return answerFalseQuestionIds;
    }

    public List<String> getAnswerNoneQuestionIds()
    {
        return answerNoneQuestionIds;
    }
    public List<String> getAnswerTrueQuestionIds()
    {
        return answerTrueQuestionIds;
    }

    /**
     * Lazy creation means callers always get a non-null map, even on an unparceled instance; the
     * returned map is the live field, not a copy.
     */
    public Map<String, ExerciseRecordEntity> getQuestionListMap()
    {
        if (questionListMap==null){
            questionListMap=new HashMap<>();
        }
        return questionListMap;
    }

    /**
     * Emits one Boolean and completes. The result is true as soon as one selected id maps to a
     * record whose answer tag equals the configured trueValue. A null or empty list, or ids with
     * no record, give false.
     */
    public Observable<Boolean>  hasTrueAnswer(final List<String> selectedQuestionIds){

      return Observable.create(new ObservableOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception
            {
                boolean has_true=false;
                // Guards against a null or empty selection so the loop never runs on null.
                if (ListUtils.isNotEmpty(selectedQuestionIds)){
                    for (String questionId :
                             selectedQuestionIds)
                        {
                            ExerciseRecordEntity questionDetailsEntity = ExerciseRecordList.this.getQuestionListMap().get(questionId);
                            // Comparing trueValue.equals(...) instead of the reverse avoids a
                            // NullPointerException when a record's tag is null.
                            if (questionDetailsEntity!=null&& XPXTApp.getConfig().trueValue.equals(questionDetailsEntity.getAnswerTag())){
                                has_true=true;
                                break;
                            }
                        }
                }
                e.onNext(has_true);
                e.onComplete();
            }
        });
    }

    /**
     * Emits a single ExerciseCount and completes. For example, with ids [a, b, c], where a and b
     * are tagged true, a's isAnswer is true, b's is not, and c has no record, the result is total
     * 3, answered 2, true 1, false 1.
     */
    public Observable<ExerciseCount>  countAnswers(final List<String> selectedQuestionIds,final int currentIndex){

        return Observable.create(new ObservableOnSubscribe<ExerciseCount>()
        {
            @Override
            public void subscribe(ObservableEmitter<ExerciseCount> e) throws Exception
            {
                ExerciseCount exerciseCount = new ExerciseCount();
                if (ListUtils.isNotEmpty(selectedQuestionIds)){
                    // Total counts every selected id, including duplicates and ids missing from
                    // the map.
                    exerciseCount.setTotalNum(selectedQuestionIds.size());
                    for (String questionId :
                            selectedQuestionIds)
                    {
                        ExerciseRecordEntity questionDetailsEntity = ExerciseRecordList.this.getQuestionListMap().get(questionId);
                        // Only records whose answer tag equals trueValue are counted as answered;
                        // all others are skipped.
                        if (questionDetailsEntity!=null&&XPXTApp.getConfig().trueValue.equals(questionDetailsEntity.getAnswerTag())){
                            exerciseCount.setAnsweredNum(exerciseCount.getAnsweredNum()+1);
                            // Set only when at least one record qualifies; otherwise currentIndex
                            // keeps whatever default ExerciseCount has.
                            exerciseCount.setCurrentIndex(currentIndex);
                            // Among answered records, isAnswer equal to trueValue counts as true
                            // and any other value, null included, counts as false.
                            if (XPXTApp.getConfig().trueValue.equals(questionDetailsEntity.getIsAnswer())){
                                exerciseCount.setTrueNum(exerciseCount.getTrueNum()+1);
                            }else{
                                exerciseCount.setFalseNum(exerciseCount.getFalseNum()+1);
                            }
                        }
                    }
                }
                e.onNext(exerciseCount);
                e.onComplete();
            }
        });
    }

    /**
     * Writes the counts and then the four id lists; the question map is deliberately not written.
     * Keep this order matched with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(answerTotal);
        dest.writeInt(notAnswerTotal);
        dest.writeInt(total);
        dest.writeStringList(answerTrueQuestionIds);
        dest.writeStringList(answerFalseQuestionIds);
        dest.writeStringList(answerNoneQuestionIds);
        dest.writeStringList(answerAlreadyQuestionIds);
    }

    /**
     * Logs at error level. It reads questionListMap through getQuestionListMap.
     */
    public void logState(){
        // Calls size() on each id list directly, so the lists must be non-null when this runs.
        Log.e(ExerciseRecordList.class.getSimpleName(), "answerTotal:" + answerTotal);
        Log.e(ExerciseRecordList.class.getSimpleName(), "notAnswerTotal:" + notAnswerTotal);
        Log.e(ExerciseRecordList.class.getSimpleName(), "total:" + total);
        Log.e(ExerciseRecordList.class.getSimpleName(), "questionList:" + getQuestionListMap().size());
        Log.e(ExerciseRecordList.class.getSimpleName(), "answerTrueQuestionIds:" + answerTrueQuestionIds.size());
        Log.e(ExerciseRecordList.class.getSimpleName(), "answerFalseQuestionIds:" + answerFalseQuestionIds.size());
        Log.e(ExerciseRecordList.class.getSimpleName(), "answerNoneQuestionIds:" + answerNoneQuestionIds.size());
        Log.e(ExerciseRecordList.class.getSimpleName(), "answerAlreadyQuestionIds:" + answerAlreadyQuestionIds.size());
    }
}
