/*
 * Gates an image upload on the storage permission. When it is granted, an upload URL is reserved
 * on the io scheduler and paired with the local file path. When it is denied, a SecurityException
 * is thrown, which the share sheet turns into a settings dialog.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;

import app.ui.UserPair;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

class StoragePermissionGate implements Function<Boolean, Observable<UserPair>> {
    final MagazineShareSheet sheet;
    final String url;

    StoragePermissionGate(MagazineShareSheet sheet, String url) {
        this.sheet = sheet;
        this.url = url;
    }

    @Override
    public Observable<UserPair> apply(Boolean isAuthorized) {
        if (isAuthorized) {
            return FlipboardManager.getInstance().getFlapClient().getClient().reserveUrl()
                    .subscribeOn(Schedulers.io())
                    .map(new UploadResultMapper(this));
        } else {
            throw new SecurityException();
        }
    }

}
