package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.view.dialog.ModelDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModelViewActivityTest {

    static List<String> sent() {
        List<String> out = new ArrayList<String>();
        for (String[] m : UnityPlayer.sentMessages) {
            out.add(m[1] + "=" + m[2]);
        }
        return out;
    }

    /**
     * A book's 3D model opens in the viewer with the extras BookDetailActivity.showModel puts in; once the
     * engine is ready the viewer shows the model and switches its views.
     */
    @Test
    public void modelIsShownWhenTheEngineIsReadyAndItsViewsSwitch() throws Exception {
        AppRun.server();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ModelViewActivity.class);
        intent.putExtra("modelPath", "5F2A9C31D7E84B06A1C3E5F7092B4D6E/dataPreview/lamp_0");
        intent.putExtra("modelFileType", 2);
        intent.putExtra("bookName", "The Lighthouse Cat");
        intent.putExtra(ModelViewActivity.MODELTYPE, "");
        intent.putExtra(ModelViewActivity.CAPTION, "");
        UnityPlayer.sentMessages.clear();
        final ModelViewActivity viewer = Robolectric.buildActivity(ModelViewActivity.class, intent).setup().get();
        assertEquals("The Lighthouse Cat", ((TextView) viewer.findViewById(R.id.tv_book_name)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ModelDialog && ShadowDialog.getLatestDialog().isShowing());

        // The engine is ready: the app asks it for the model of the path and file type, and the loading closes.
        viewer.MsgRemoveGameLoadingView();
        AppRun.runFor(300);
        assertTrue(sent().toString(), sent().contains("ShowPreviewFourDModelDetailEvent=5F2A9C31D7E84B06A1C3E5F7092B4D6E/dataPreview/lamp_0"));
        assertTrue(sent().contains("ShowPreviewFourDModelDetailEventType=2"));
        viewer.MsgRemoveModelLoadingView();
        AppRun.runFor(300);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // The model has two scenes: the view button cycles through them.
        viewer.MsgShowMultiViewButton(2);
        AppRun.runFor(1000);
        for (int i = 0; i < 3; i++) {
            viewer.findViewById(R.id.btn_multi_view).performClick();
            AppRun.runFor(900);
        }
        List<String> views = new ArrayList<String>();
        for (String m : sent()) {
            if (m.startsWith("MultiViewSwitchEvent=")) {
                views.add(m.substring(m.indexOf('=') + 1));
            }
        }
        assertEquals("[1, 2, 0]", views.toString());

        // Back: the engine drops the model and the viewer closes.
        viewer.findViewById(R.id.iv_back).performClick();
        assertTrue(sent().contains("DestroyFourDModel="));
        assertTrue(viewer.isFinishing());
    }
}
