package hk.com.selsaza.disney_english_mobie.service;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.service.IDownloadServiceCallback;

interface IDownloadService {
    void download(in Book item);
    void pauseTask(in Book item);
    List<Book> getTotalTasks();
    void deleteDownloadItem(in Book item);
    void setCallback(IDownloadServiceCallback callback);
}
