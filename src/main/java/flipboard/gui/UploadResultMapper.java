/*
 * Turns a URL-reservation reply into a pair of the reserved URL and the resolved local file path;
 * an unsuccessful reply becomes a RuntimeException carrying the server's error message, failing
 * the stream.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;

import app.ui.ImageFiles;
import app.ui.UserPair;

import io.reactivex.rxjava3.functions.Function;

class UploadResultMapper implements Function<FlapObjectResult<String>, UserPair> {
    final StoragePermissionGate gate;

    UploadResultMapper(StoragePermissionGate gate) {
        this.gate = gate;
    }

    @Override
    public UserPair apply(FlapObjectResult<String> responseUrl) {
        if (responseUrl.success) {
            String filepath = ImageFiles.resolvePath(gate.sheet.activity, gate.url);
            return new UserPair(responseUrl.result, filepath);
        } else {
            throw new RuntimeException(responseUrl.errormessage);
        }
    }

}
