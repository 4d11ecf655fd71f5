/*
 * Holds the quiz questions for one chapter. loadExamination reads the first file under the app
 * root path whose name starts with examination, decrypts it and fills the chapter and test lists.
 * getRandomTests then returns a shuffled selection of those tests with their options shuffled. The
 * repository is a lazily created singleton whose lists are shared by all callers.
 */
package com.syviria.dreambook.util.unlock;

import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Chapter;
import com.syviria.dreambook.model.Option;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamRepository {

    private List<Test> tests = new ArrayList<>();
    private List<Chapter> chapters = new ArrayList<Chapter>();

    private static int defaultValue = 1;

    private static ExamRepository instance;

    public static ExamRepository getInstance() {
        if (instance == null) {
            instance = new ExamRepository();
        }
        return instance;
    }

    /**
     * With more tests than count, picks count distinct tests at random; otherwise it returns the
     * stored list itself, shuffled in place. For example, 5 tests and a count of 10 gives all 5.
     * Options are shuffled on the stored Test objects, so lists returned earlier see the new order
     * too.
     */
    public List<Test> getRandomTests(int count) {
        int size = tests.size();
        if (size > count) {
            // An unseeded Random draws a different subset of tests on each call.
            // Their order still varies, because Collections.shuffle uses its own randomness.
            Random random = new Random();
            int index;
            List<Test> result = new ArrayList<Test>();
            while (result.size() < count) {
                index = random.nextInt(size);
                Test test = tests.get(index);
                // A test drawn again is skipped, so the loop may need many draws when count is
                // close to size.
                if (!result.contains(test)) {
                    Collections.shuffle(test.getOptions());
                    result.add(test);
                }
            }
            Collections.shuffle(result);
            return result;
        } else {
            Collections.shuffle(tests);
            for (Test test : tests)
                Collections.shuffle(test.getOptions());
            return tests;
        }
    }

    /**
     * path is relative to MXRConstant.APP_ROOT_PATH, and id selects the chapter whose questions
     * are kept. A missing directory or no matching file leaves both lists unchanged.
     */
    public void loadExamination(String path, final int id) {
        path = MXRConstant.APP_ROOT_PATH + path;
        File f = new File(path);
        if (f != null && f.isDirectory()) {
            String[] files = f.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.startsWith("examination"))
                        return true;
                    return false;
                }
            });
            if (files == null || files.length == 0)
                return;
            // If several files match, the first name File.list returns is read, and File.list does
            // not define an order.
            String data = FileUtils.readFileAsString(path + File.separator + files[0]);
            try {
                String json = CryptoUtil.decrypt(data);
                JSONObject obj = new JSONObject(json);
                JSONArray chapterList = obj.optJSONArray("chapterList");
                JSONArray questionList = obj.optJSONArray("questionList");
                // parseChapters appends to chapters without clearing, whereas parseQuestions
                // clears tests first.
                parseChapters(chapterList);
                parseQuestions(questionList, id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A malformed element is printed and skipped while the rest still load; absent numbers become
     * 0 and an absent name becomes an empty string.
     */
    public void parseChapters(JSONArray jsonArray) {
        if (jsonArray != null) {
            JSONObject jsonObject;
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    Chapter chapter = new Chapter();
                    chapter.setId(jsonObject.optInt("id"));
                    chapter.setName(jsonObject.optString("name"));
                    chapter.setParentId(jsonObject.optInt("parentId"));
                    chapters.add(chapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps a question when chapterId equals oid and sectionId is -1 or also equals oid. For
     * example, oid 7 keeps chapterId 7 with sectionId -1 or 7 but drops chapterId 7 with sectionId
     * 3.
     */
    public void parseQuestions(JSONArray jsonArray, int oid) {
        if (jsonArray != null) {
            JSONObject jsonObject;
            int length = jsonArray.length();
            tests.clear();
            for (int i = 0; i < length; i++) {
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    int sectionId = jsonObject.optInt("sectionId"), id;
                    // id is assigned only when the sectionId test passes, because &&
                    // short-circuits; it is read only inside the branch.
                    if ((sectionId == -1 || oid == sectionId) && oid == (id = jsonObject.optInt("chapterId"))) {
                        Test test = new Test();
                        test.setChapterId(id);
                        test.setSectionId(sectionId);
                        test.setId(jsonObject.optInt("questionId"));
                        test.setBookId(jsonObject.optInt("bookId"));
                        JSONObject question = jsonObject.optJSONObject("questionContent");
                        test.setQuestion(question.optString("word"));
                        JSONArray answers = jsonObject.optJSONArray("answer");
                        int size = answers.length();
                        for (int j = 0; j < size; j++) {
                            JSONObject answer = answers.getJSONObject(j);
                            Option option = new Option();
                            option.setId(answer.optInt("answerId"));
                            JSONObject answerContent = answer.optJSONObject("answerContent");
                            String path = answerContent.optString("pic");
                            // 0: text options, 1: image options
                            if (TextUtils.isEmpty(path))
                                test.setType(0);
                            else
                                test.setType(1);
                            // Each option sets the type in turn, so the last option's pic decides
                            // the test's type.
                            option.setAnswer(answerContent.optString("word"));
                            option.setImgPath(path);
                            // Only correct == 1 marks an option correct; any other value or a
                            // missing field counts as wrong.
                            option.setCorrect(answer.optInt("correct") == 1);
                            test.addOption(option);
                        }
                        tests.add(test);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
