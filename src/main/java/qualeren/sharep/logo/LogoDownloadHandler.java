package qualeren.sharep.logo;

import qualeren.sharep.download.DownloadTask;

import java.io.File;

class LogoDownloadHandler implements DownloadTask.DownloadListener {
    final LogoManager owner;

    LogoDownloadHandler(LogoManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloadResult(int result) {
        String tmpPath = owner.logoPath(".tmp.png");
        String fullPath = owner.logoPath(".png");
        File file = new File(tmpPath);
        File fullPathFile = new File(fullPath);

        switch (result) {
            case DownloadTask.RESULT_OK:
                // 成功时保存
                file.renameTo(fullPathFile);
                break;

            case DownloadTask.RESULT_FILE_ERROR:
            case DownloadTask.RESULT_NETWORK_ERROR:
                // 失败时删除
                file.delete();
                break;
        }
    }
}
