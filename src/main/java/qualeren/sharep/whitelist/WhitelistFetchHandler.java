package qualeren.sharep.whitelist;

import qualeren.sharep.download.DownloadTask;

import java.io.File;

class WhitelistFetchHandler implements DownloadTask.DownloadListener {
    final WhitelistFetcher owner;

    WhitelistFetchHandler(WhitelistFetcher owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloadResult(int result) {
        String tmpPath = owner.filePath(".tmp.json");
        String fullPath = owner.filePath(".json");
        File tmpFile = new File(tmpPath);
        File file = new File(fullPath);

        switch (result) {
            case DownloadTask.RESULT_OK:
                // 成功时保存
                if (owner.hasCachedInfo(tmpPath)) {
                    tmpFile.renameTo(file);
                } else {
                    tmpFile.delete();
                }
                break;

            case DownloadTask.RESULT_FILE_ERROR:
            case DownloadTask.RESULT_NETWORK_ERROR:
                // 失败时删除
                tmpFile.delete();
                break;
        }
    }
}
