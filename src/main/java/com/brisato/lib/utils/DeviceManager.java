/*
 * Creates device drivers by reflection from the class names listed in the "brisato_libs.config"
 * config. Each driver gets this manager through a one-argument constructor whose parameter type is
 * IDeviceManager. Drivers are then looked up by type. initDrivers must run before getDriverByType,
 * or the lookup finds nothing.
 */
package com.brisato.lib.utils;

import android.content.Context;

import com.brisato.lib.controller.FileDirs;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.external.IDeviceDriver;
import com.brisato.lib.external.IDeviceManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备服务管理
 */
public final class DeviceManager implements IDeviceManager {

    private Context mContext;
    // 可用服务
    private List<IDeviceDriver> drivers = new ArrayList<IDeviceDriver>();

    public DeviceManager(Context context) {
        mContext = context;
    }

    // 构建所有的驱动器
    public final void initDrivers() {
        // 从配置文件里面获取
        final List<String> configs = FileDirs.readConfigList(mContext,
                "brisato_libs.config");
        if (configs != null) {
            try {
                if (configs.size() > 0) {
                    for (String dCls : configs) {
                        GlobalLog.v("init new instance");
                        // Exceptions here, such as an unknown class or a constructor that throws,
                        // are caught outside the loop. One bad entry stops the rest of the list
                        // from loading, while drivers already added stay.
                        Class<?> driverCls = Class.forName(dCls);

                        Constructor[] constructors = driverCls
                                .getDeclaredConstructors();
                        Object obj = null;
                        for (Constructor constructor : constructors) {
                            Class[] paramCls = constructor.getParameterTypes();
                            // The match is by exact class name, not by assignability, so a
                            // constructor that takes a subtype or supertype of IDeviceManager is
                            // not used.
                            if (paramCls != null && paramCls.length == 1
                                    && paramCls[0].getName().equals(IDeviceManager.class.getName())) {
                                Object[] argObjects = new Object[]{this};
                                // 找到参数为IDeviceManager的构造函数
                                obj = constructor.newInstance(argObjects);
                                break;
                            }
                        }

                        // A class with no such constructor, or one that does not implement
                        // IDeviceDriver, is logged and skipped, and the loop goes on.
                        if (obj != null && obj instanceof IDeviceDriver) {
                            GlobalLog.v("INIT DRIVER SUCCESS: " + dCls);
                            drivers.add((IDeviceDriver) obj);
                        } else
                            GlobalLog.v("INIT DRIVER FAILED: " + dCls);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                GlobalLog.v("INIT DRIVER FAILED2: " + e.getMessage());
            }
        }
    }

    @Override
    public final Context getContext() {
        return mContext;
    }

    @Override
    public final IDeviceDriver getDriverByType(int type) {
        // Returns the first driver of the given type in config order, so later drivers of the same
        // type are never returned.
        for (IDeviceDriver driver : drivers) {
            if (driver.getDriverType() == type)
                return driver;
        }
        return null;
    }

}
