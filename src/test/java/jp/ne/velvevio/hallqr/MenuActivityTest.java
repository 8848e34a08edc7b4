package jp.ne.velvevio.hallqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /** Machines 1 and 2 go out (-9), 3 stays, 4 is an empty slot; 1 is new and 3 comes from 2. */
    static final String PLAN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<replacement>\n"
            + "<summary replacementNo=\"R001\" sectionCode=\"S01\" sectionName=\"Hall A\""
            + " openDay=\"2026-12-20\" deliveryDay=\"2026-12-18\"/>\n"
            + machine("all_machine", 1, "C1", "CR Alpha", "P", "1", "ABC123456", "FR-001", "BD-001", "-9")
            + machine("all_machine", 2, "C2", "Slot Beta", "S", "0", "123456789012", "", "B2", "-9")
            + machine("all_machine", 3, "C3", "CR Gamma", "P", "1", "HPS123456789", "F3", "B3", "")
            + "<all_machine positionNo=\"4\"/>\n"
            + machine("introduction", 1, "N1", "CR New", "P", "1", "12A-345678", "NF1", "NB1", "-1")
            + machine("introduction", 3, "C2", "Slot Beta", "S", "0", "123456789012", "", "B2", "2")
            + "</replacement>\n";
    /** The 18 counts right after the import of PLAN. */
    static final List<String> IMPORTED_COUNTS = Arrays.asList(
            "0", "0", "1", "0", "0", "1", "0", "0", "0", "0", "0", "2", "0", "0", "0", "0", "0", "0");
    static final int[] COUNT_IDS = {R.id.a1, R.id.b1, R.id.c1, R.id.a2, R.id.b2, R.id.c2,
            R.id.a3, R.id.b3, R.id.c3, R.id.a4, R.id.b4, R.id.c4,
            R.id.a5, R.id.b5, R.id.c5, R.id.a6, R.id.b6, R.id.c6};

    private static String machine(String tag, int no, String cellId, String model, String psType,
            String separatable, String cell, String frame, String board, String option) {
        return "<" + tag + " positionNo=\"" + no + "\" cellId=\"" + cellId + "\" modelName=\"" + model
                + "\" psType=\"" + psType + "\" separatable=\"" + separatable + "\" cellSerial=\"" + cell
                + "\" frameSerial=\"" + frame + "\" boardSerial=\"" + board + "\" option=\"" + option + "\"/>\n";
    }

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static File writePlan() throws IOException {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File plan = new File(dir, "rep-R001.xml");
        try (FileWriter w = new FileWriter(plan)) {
            w.write(PLAN);
        }
        return plan;
    }

    static MenuActivity startMenu() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** The menu after its ロード has imported PLAN. */
    static MenuActivity startWithPlan() throws IOException {
        writePlan();
        MenuActivity menu = startMenu();
        click(menu, "ロード");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return menu;
    }

    static void click(Activity activity, String label) {
        assertTrue(label, findButton(activity.getWindow().getDecorView(), label).performClick());
        idle();
    }

    private static Button findButton(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) view).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> counts(Activity activity) {
        List<String> counts = new ArrayList<>();
        for (int id : COUNT_IDS) counts.add(text(activity, id));
        return counts;
    }

    @Test
    public void startShowsVersionAndStatusOfImportedPlan() throws IOException {
        MenuActivity first = startWithPlan();
        first.finish();

        MenuActivity menu = startMenu();
        assertTrue(menu.getTitle().toString().endsWith("[1.0]"));
        assertEquals("R001", text(menu, R.id.ua1));
        assertEquals("Hall A", text(menu, R.id.ub1));
        assertEquals("2026-12-20", text(menu, R.id.uc1));
        assertEquals("2026-12-18", text(menu, R.id.ud1));
        assertEquals(IMPORTED_COUNTS, counts(menu));
    }

    @Test
    public void startWithoutStoragePermissionAsksForItOrFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = startMenu();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("", text(menu, R.id.ua1));

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(menu.isFinishing());

        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void loadImportsThePlanAndDeletesItsFile() throws IOException {
        File plan = writePlan();
        MenuActivity menu = startMenu();
        assertEquals("", text(menu, R.id.ua1));

        click(menu, "ロード");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(plan.exists());
        assertEquals("R001", text(menu, R.id.ua1));
        assertEquals(IMPORTED_COUNTS, counts(menu));
        Cursor serials = new DataFactory(menu).getReadableDatabase().rawQuery("select m.frame_serial, m.board_serial,"
                + " a.frame_serial, a.board_serial from all_machines m join attachx a on m.position_no = a.position_no"
                + " where m.position_no = '1'", null);
        serials.moveToFirst();
        assertEquals(Arrays.asList("FR-001", "BD-001", "NF1", "NB1"), Arrays.asList(
                serials.getString(0), serials.getString(1), serials.getString(2), serials.getString(3)));
    }

    @Test
    public void aPlanThatCannotBeImportedIsKeptAndStoresNothing() throws IOException {
        MenuActivity menu = startMenu();
        File plan = writePlan();
        for (String broken : Arrays.asList(PLAN.replace("positionNo=\"4\"", "positionNo=4"),
                PLAN.replaceAll("<summary[^>]*>", ""),
                PLAN.replace("positionNo=\"2\"", "positionNo=\"1\""))) {
            Files.write(plan.toPath(), broken.getBytes("UTF-8"));
            click(menu, "ロード");
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("入替計画ファイルがありません。", ShadowToast.getTextOfLatestToast());
            assertTrue(plan.exists());
            assertEquals("", text(menu, R.id.ua1));
        }
        Files.write(plan.toPath(), PLAN.getBytes("UTF-8"));
        click(menu, "ロード");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("R001", text(menu, R.id.ua1));
    }

    @Test
    public void loadWithoutAFileOrWhileSharedOnlyTellsSo() {
        MenuActivity menu = startMenu();
        click(menu, "ロード");
        assertEquals("入替予定ファイルが見つかりません。", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        click(menu, "ロード");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SDカードがPCに接続されています。"));
    }

    @Test
    public void loadOverExistingDataNeedsTheCode1234() throws IOException {
        MenuActivity menu = startWithPlan();
        Files.write(writePlan().toPath(), PLAN.replace("R001", "R002").getBytes("UTF-8"));

        click(menu, "ロード");
        setCode("9999");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("R001", text(menu, R.id.ua1));

        click(menu, "ロード");
        setCode("1234");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(menu, R.id.ua1));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("R002", text(menu, R.id.ua1));
        assertEquals(IMPORTED_COUNTS, counts(menu));
    }

    private static void setCode(String code) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
    }

    @Test
    public void exportWritesTheResultFileOfScannedRows() throws IOException {
        MenuActivity menu = startWithPlan();
        new DataFactory(menu).setQrCode(false, 1, 3, "#BDBD001", 1);

        click(menu, "出力");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        File[] results = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.matches("RES-R001-\\d{6}\\.xml"));
        assertEquals(1, results.length);
        String result = new String(Files.readAllBytes(results[0].toPath()), "UTF-8");
        assertTrue(result, result.startsWith("<result replacementNo=\"R001\" sectionCode=\"S01\" openDay=\"2026-12-20\">\n"
                + "<DetachedMachine positionNo=\"1\" cellId=\"C1\" cellQr=\"null\" frameQr=\"null\" boardQr=\"#BDBD001\""
                + " cellQrStatus=\"-1\" frameQrStatus=\"-1\" boardQrStatus=\"1\" />\n</result>"));
    }

    @Test
    public void exportThatCannotWriteShowsTheFailure() {
        MenuActivity menu = startMenu();
        Environment.getExternalStorageDirectory().delete();
        assertFalse(Environment.getExternalStorageDirectory().exists());
        click(menu, "出力");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ファイルの作成に失敗しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteEmptiesTheStatusAndALaterLoadFillsTheScanningDatabase() throws IOException {
        MenuActivity menu = startWithPlan();
        click(menu, "データ削除");
        assertEquals("削除しました。", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(menu, R.id.ua1));
        assertEquals("", text(menu, R.id.c4));
        assertEquals("", new DataFactory(menu).getDebugMessage());

        writePlan();
        click(menu, "ロード");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("R001", text(menu, R.id.ua1));
        assertEquals(4, new DataFactory(menu).getCoreData(3).size());
    }

    @Test
    public void okOpensTheScanningScreen() {
        MenuActivity menu = startMenu();
        click(menu, "OK");
        assertEquals(MainActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
