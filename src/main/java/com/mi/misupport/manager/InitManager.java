/*
 * One-time startup: init sets the file log level, initializes the passport environment with the
 * application context, then loads the stored account through UserAccountManager. The static
 * hasInit flag makes every later call return at once.
 */
package com.mi.misupport.manager;

import com.mi.misupport.base.GlobalData;
import com.mi.misupport.utils.Constants;
import com.mi.misupport.utils.MiLog;
import com.xiaomi.passport.PassportExternal;

public class InitManager {
    private static final String TAG = InitManager.class.getSimpleName();
    private static boolean hasInit=false;
    public static void init(){
        if(hasInit){
            return;
        }
        // 初始化log
        initLogger();
        PassportExternal.initEnviromentWithDefaultEnv(GlobalData.app());
        UserAccountManager.getInstance().initAccount();
        // Set only after all three steps finish, so if one of them throws, the next init call runs
        // all of them again.
        hasInit=true;
    }

    private static void initLogger() {
        // Both branches pass the same level, 63, so the build type does not change file logging.
        if(Constants.isDebugBuild||Constants.isTestBuild||Constants.isRCBuild){
            MiLog.setFileTraceLevel(63);
        } else {
            MiLog.setFileTraceLevel(63);
        }
    }
}
