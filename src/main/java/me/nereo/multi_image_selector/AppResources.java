package me.nereo.multi_image_selector;

/**
 * The picker's resources under the names its views use; every id is the one in the picker's R.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class color {
        public static final int mis_black_1 = R.color.mis_black_1;
    }

    public static final class drawable {
        public static final int check = R.drawable.check;
        public static final int check_num = R.drawable.check_num;
        public static final int mis_default_error = R.drawable.mis_default_error;
        public static final int uncheck = R.drawable.uncheck;
    }

    public static final class id {
        public static final int iv_back = R.id.iv_back;
        public static final int iv_dialog_delete = R.id.iv_dialog_delete;
        public static final int iv_dialog_share = R.id.iv_dialog_share;
        public static final int iv_select = R.id.iv_select;
        public static final int ll_top = R.id.ll_top;
        public static final int pv_image = R.id.pv_image;
        public static final int rl_bottom = R.id.rl_bottom;
        public static final int rl_dialog_bottom_view = R.id.rl_dialog_bottom_view;
        public static final int tv_image_num = R.id.tv_image_num;
        public static final int tv_send = R.id.tv_send;
    }

    public static final class layout {
        public static final int dialog_select_image_preview_layout = R.layout.dialog_select_image_preview_layout;
    }

    public static final class string {
        public static final int mis_audio_error = R.string.mis_audio_error;
        public static final int mis_select_picture = R.string.mis_select_picture;
        public static final int mis_send_count = R.string.mis_send_count;
        public static final int mis_str_delete_cancel = R.string.mis_str_delete_cancel;
        public static final int mis_str_delete_content = R.string.mis_str_delete_content;
        public static final int mis_str_delete_ok = R.string.mis_str_delete_ok;
        public static final int mis_str_share_cancel = R.string.mis_str_share_cancel;
        public static final int mis_str_share_content = R.string.mis_str_share_content;
        public static final int mis_str_share_ok = R.string.mis_str_share_ok;
        public static final int mis_vedio_error = R.string.mis_vedio_error;
    }

    public static final class style {
        public static final int mis_Model_Dialog_Transparent = R.style.mis_Model_Dialog_Transparent;
    }
}
