/*
 * Robolectric tests of the expert tab's three forms (repair question, new-car question,
 * second-hand evaluation) and of the account tab's lists of questions asked. A form is reached by
 * a main grid position or by the expert button bar, and a send is judged by the toast it leaves. A
 * sent entry is then found in the list opened from account row 2 and the question-type dialog;
 * that dialog's entries 0 to 2 match REPAIR, NEW_CAR and EVALUATION. Lists are read by rendering
 * adapter rows, and tapping a row opens a detail activity that is checked field by field.
 */
package com.lorsatro.carAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.component.BuyNewCarQuestionSubmitPage;
import com.lorsatro.carAid.component.MaintainQuestionSubmitPage;
import com.lorsatro.carAid.component.SecondaryCarEvaluatePage;
import com.lorsatro.carAid.view.ButtonBar;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The expert tab's three forms and the account tab's 我咨询过的问题 lists and details. */
public class ExpertTest extends AppTest {
    /** Positions in the main grid. */
    private static final int GRID_NEW_CAR = 8, GRID_EVALUATE = 9, GRID_REPAIR = 12;
    /** Entries of the question-type dialog. */
    private static final int REPAIR = 0, NEW_CAR = 1, EVALUATION = 2;

    @Test
    public void repairQuestionFromTheGridIsSent() throws Exception {
        startLoggedIn();
        openFromGrid(GRID_REPAIR);
        assertTrue(subPage() instanceof MaintainQuestionSubmitPage);
        ask("刹车时方向盘抖动");
        waitForToast("操作成功");
    }

    @Test
    public void newCarQuestionFromTheTabBarIsSent() throws Exception {
        startLoggedIn();
        host.findViewById(R.id.radio_expert).performClick();
        idle();
        assertTrue(currentTab() instanceof ExpertActivity);
        ((ButtonBar) currentTab().findViewById(R.id.button_bar)).getButtons().get(1).performClick();
        idle();
        assertTrue(subPage() instanceof BuyNewCarQuestionSubmitPage);
        ask("十万元以内的家用车买哪款");
        waitForToast("操作成功");
    }

    @Test
    public void emptyQuestionIsRefused() throws Exception {
        startLoggedIn();
        openFromGrid(GRID_REPAIR);
        // The empty text still goes through the same submit tap; the refusal shows only as the
        // failure toast.
        ask("");
        waitForToast("操作失败");
    }

    @Test
    public void evaluationRequestWithPickedDateIsSent() throws Exception {
        startLoggedIn();
        openFromGrid(GRID_EVALUATE);
        assertTrue(subPage() instanceof SecondaryCarEvaluatePage);
        Activity tab = currentTab();
        Calendar today = Calendar.getInstance();
        // The field starts at today as year-month-day. The month gets plus one because Calendar
        // months are zero-based, and there is no zero padding.
        assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
                + today.get(Calendar.DAY_OF_MONTH), text(tab, R.id.date));
        click(tab, R.id.date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 is March and the field then reads 2010-3-5.
        picker.updateDate(2010, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2010-3-5", text(tab, R.id.date));
        fillEvaluation(tab);
        click(tab, R.id.btn_submit_question);
        waitForToast("操作成功");
    }

    @Test
    public void evaluationWithAnEmptyFieldIsNotSent() throws Exception {
        startLoggedIn();
        openFromGrid(GRID_EVALUATE);
        Activity tab = currentTab();
        fillEvaluation(tab);
        // All six fields are filled and only the mileage is cleared, so the refusal is tied to one
        // missing field.
        type(tab, R.id.drived_miles, "");
        click(tab, R.id.btn_submit_question);
        waitForToast("请输入完整信息");
        // Nothing reached the server: my evaluations are empty.
        Activity list = openMyQuestions(EVALUATION, SecondaryCarEvaluateActivity.class);
        // The empty state, a visible go_to_submit_question, shows that no evaluation was stored.
        waitFor(() -> list.findViewById(R.id.go_to_submit_question).getVisibility() == View.VISIBLE);
    }

    @Test
    public void myRepairQuestionsListAndDetail() throws Exception {
        startLoggedIn();
        openFromGrid(GRID_REPAIR);
        ask("发动机冷车启动时有异响，热车后消失，是什么原因");
        waitForToast("操作成功");
        Activity list = openMyQuestions(REPAIR, MaintainQuestionsActivity.class);
        ListView rows = list.findViewById(R.id.questions_list);
        waitForRows(rows, 1);
        assertEquals(1, rows.getAdapter().getCount());
        // The row cuts the 23-character question to its first 20 characters plus an ellipsis
        // character.
        assertEquals("发动机冷车启动时有异响，热车后消失，是什…", rowText(rows, 0));
        clickRow(rows, 0);
        Activity detail = openNext(MaintainQuestionDetailActivity.class);
        assertEquals("发动机冷车启动时有异响，热车后消失，是什么原因", text(detail, R.id.question));
        // Matched by pattern rather than by value: a four-digit year, then two digits each for
        // month, day, hour and minute.
        assertTrue(text(detail, R.id.update_time).matches("更新时间\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("暂无回答", text(detail, R.id.answer));
        emptyReplyBeforeTheNextFrame(rows, 0);
    }

    @Test
    public void myNewCarQuestionsHoldOnlyThatClass() throws Exception {
        startLoggedIn();
        openFromGrid(GRID_REPAIR);
        ask("换机油多久一次");
        waitForToast("操作成功");
        ((ButtonBar) currentTab().findViewById(R.id.button_bar)).getButtons().get(1).performClick();
        idle();
        // Clears the first success toast, so the wait below can only pass on the new-car
        // submission's own toast.
        ShadowToast.reset();
        ask("想买SUV");
        waitForToast("操作成功");
        Activity list = openMyQuestions(NEW_CAR, NewCarGuideQuestionsActivity.class);
        ListView rows = list.findViewById(R.id.questions_list);
        waitForRows(rows, 1);
        // Two questions were sent but this list holds one, so the repair question is kept out of
        // the new-car list.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("想买SUV", rowText(rows, 0));
        clickRow(rows, 0);
        Activity detail = openNext(NewCarBuyGuideDetailActivity.class);
        assertEquals("想买SUV", text(detail, R.id.question));
        assertEquals("暂无回答", text(detail, R.id.answer));
        emptyReplyBeforeTheNextFrame(rows, 0);
    }

    @Test
    public void myEvaluationsListAndDetail() throws Exception {
        startLoggedIn();
        openFromGrid(GRID_EVALUATE);
        Activity tab = currentTab();
        fillEvaluation(tab);
        click(tab, R.id.btn_submit_question);
        waitForToast("操作成功");
        Activity list = openMyQuestions(EVALUATION, SecondaryCarEvaluateActivity.class);
        ListView rows = list.findViewById(R.id.questions_list);
        waitForRows(rows, 1);
        // carName, carType, gearBox and colour run together.
        assertEquals("朗逸轿车自动白色", rowText(rows, 0));
        clickRow(rows, 0);
        Activity detail = openNext(SecondaryCarEvaluationDetailActivity.class);
        assertEquals("朗逸", text(detail, R.id.car_name));
        assertEquals("轿车", text(detail, R.id.car_type));
        assertEquals("12.5", text(detail, R.id.orginal_price));
        assertEquals("30000", text(detail, R.id.driving_miles));
        assertEquals("白色", text(detail, R.id.color));
        assertEquals("自动", text(detail, R.id.change_speed_box));
        // Not evaluated yet: the server's "null" keeps the layout's text.
        assertEquals("等待评估", text(detail, R.id.evaluate_price));
        emptyReplyBeforeTheNextFrame(rows, 0);
    }

    @Test
    public void emptyQuestionListsLeadToTheirForms() throws Exception {
        startLoggedIn();
        Class<?>[] forms = {MaintainQuestionSubmitPage.class, BuyNewCarQuestionSubmitPage.class,
                SecondaryCarEvaluatePage.class};
        Class<?>[] lists = {MaintainQuestionsActivity.class, NewCarGuideQuestionsActivity.class,
                SecondaryCarEvaluateActivity.class};
        // The type is both the dialog entry and the index into forms and lists, so both arrays
        // must follow the REPAIR, NEW_CAR, EVALUATION order.
        for (int type = REPAIR; type <= EVALUATION; type++) {
            @SuppressWarnings("unchecked")
            Activity list = openMyQuestions(type, (Class<Activity>) lists[type]);
            View go = list.findViewById(R.id.go_to_submit_question);
            waitFor(() -> go.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, list.findViewById(R.id.questions_list).getVisibility());
            go.performClick();
            idle();
            // The go button finishes the list and switches to the expert tab, showing the form of
            // that question type.
            assertTrue(list.isFinishing());
            assertTrue(currentTab() instanceof ExpertActivity);
            assertTrue(forms[type].isInstance(subPage()));
        }
    }

    private void openFromGrid(int position) {
        // Unlike the drive tests, this does not wait for grid rows; it relies on startLoggedIn
        // leaving the grid filled.
        clickRow((GridView) currentTab().findViewById(R.id.functionas_grid), position);
        assertTrue(currentTab() instanceof ExpertActivity);
    }

    /** The expert sub-page that shows now. */
    private View subPage() {
        // Assertions on the shown page depend on the container holding the current sub-page at
        // child index 0.
        return ((ViewGroup) currentTab().findViewById(R.id.button_bar_content)).getChildAt(0);
    }

    private void ask(String question) {
        type(currentTab(), R.id.edit_question, question);
        click(currentTab(), R.id.btn_submit);
    }

    private static void fillEvaluation(Activity tab) {
        type(tab, R.id.car_type, "轿车");
        type(tab, R.id.car_name, "朗逸");
        type(tab, R.id.price, "12.5");
        type(tab, R.id.drived_miles, "30000");
        type(tab, R.id.car_color, "白色");
        type(tab, R.id.car_speed_change_box, "自动");
    }

    /** Account tab, row 我咨询过的问题, then the question type; returns the list screen. */
    private <T extends Activity> T openMyQuestions(int type, Class<T> screen) {
        host.findViewById(R.id.radio_account).performClick();
        idle();
        ListView rows = currentTab().findViewById(R.id.functionality_list);
        // Row 2 is checked by its label before the tap, so a reordered account list fails here
        // instead of opening another screen.
        assertEquals("我咨询过的问题", ((TextView) rows.getAdapter().getView(2, null, rows)
                .findViewById(R.id.function_name)).getText().toString());
        clickRow(rows, 2);
        shadowOf(dialogTitled("请选择问题类型")).clickOnItem(type);
        idle();
        return openNext(screen);
    }

    private static String rowText(ListView rows, int position) {
        // Rows of the question lists are themselves TextViews, so no child id is needed.
        return ((TextView) rows.getAdapter().getView(position, null, rows)).getText().toString();
    }
}
