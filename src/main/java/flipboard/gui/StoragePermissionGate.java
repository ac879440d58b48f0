package flipboard.gui;

import flipboard.service.FlipboardManager;

import app.ui.UserPair;

import vj.m_2;

import yj.f_2;

class StoragePermissionGate implements f_2<Boolean, m_2<UserPair>> {
    final MagazineShareSheet sheet;
    final String url;

    StoragePermissionGate(MagazineShareSheet sheet, String url) {
        this.sheet = sheet;
        this.url = url;
    }

    @Override
    public m_2<UserPair> apply(Boolean isAuthorized) {
        if (isAuthorized) {
            return FlipboardManager.getInstance().getFlap().getMagazineService().getUploadService()
                    .v0(rk.a_2.b())
                    .e0(new UploadResultMapper(this));
        } else {
            throw new SecurityException();
        }
    }

}
