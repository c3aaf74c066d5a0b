package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class BrisatoRecomd {
    private BrisatoRecomd() {
    }

    /** A new facade per caller; each caller calls exit() when done. */
    public static BrisatoRecomdService getBrisatoRecomdService(Context ctx) {
        return new PushManagerImpl(ctx);
    }

    /** The service of pkg that handles action, or null (the same lookup as CmdServiceManager.bind). */
    public static Intent getIntentServiceByName(Context ctx, String action, String pkg) {
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(new Intent(action), 0);
        if (list != null) {
            for (ResolveInfo ri : list) {
                if (ri.serviceInfo != null && ri.serviceInfo.packageName.equals(pkg))
                    return new Intent(action).setClassName(pkg, ri.serviceInfo.name);
            }
        }
        return null;
    }
}
