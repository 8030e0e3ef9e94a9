package com.galvovex.cloudplatform.client.common.util;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.Guid.CLSID;
import com.sun.jna.platform.win32.Guid.IID;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT.HRESULT;
import com.sun.jna.ptr.PointerByReference;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Taskbar button progress through the shell's ITaskbarList3 COM interface (Windows 7 and later).
 * On other systems, or when the object cannot be created, every call does nothing. It is used
 * from the JavaFX thread only, which creates the object.
 */
public class TaskBarList3 {
    private static final CLSID CLSID_TaskbarList = new CLSID("{56FDF344-FD6D-11d0-958A-006097C9A090}");
    private static final IID IID_ITaskbarList3 = new IID("{EA1AFB91-9E28-4B86-90E9-9E9F8A5EEFAF}");

    // TBPFLAG
    private static final int TBPF_NOPROGRESS = 0x0;
    private static final int TBPF_NORMAL = 0x2;

    private static final long PROGRESS_TOTAL = 1000;

    private static TaskBarList3 instance;

    private final Logger logger = Util.getLogger("TaskBarList3");

    private ITaskbarList3 taskbarList;

    private TaskBarList3() {
        if (!Util.isWindows7OrAbove())
            return;
        try {
            // Already initialized on this thread gives S_FALSE or RPC_E_CHANGED_MODE; either way
            // COM can be used here.
            Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED);
            PointerByReference ppv = new PointerByReference();
            HRESULT hr = Ole32.INSTANCE.CoCreateInstance(CLSID_TaskbarList, null, WTypes.CLSCTX_INPROC_SERVER, IID_ITaskbarList3, ppv);
            if (COMUtils.FAILED(hr)) {
                logger.warning("CoCreateInstance(TaskbarList) failed: 0x" + Integer.toHexString(hr.intValue()));
                return;
            }
            ITaskbarList3 list = new ITaskbarList3(ppv.getValue());
            hr = list.HrInit();
            if (COMUtils.FAILED(hr)) {
                logger.warning("ITaskbarList3.HrInit failed: 0x" + Integer.toHexString(hr.intValue()));
                list.Release();
                return;
            }
            taskbarList = list;
        } catch (Throwable ex) {
            logger.log(Level.WARNING, "ITaskbarList3 is not available", ex);
        }
    }

    public static synchronized TaskBarList3 getInstance() {
        if (instance == null)
            instance = new TaskBarList3();
        return instance;
    }

    /**
     * Shows progress (0 to 1) on the window's taskbar button; a negative value removes it.
     */
    public void setProgress(WinDef.HWND hwnd, double progress) {
        if (taskbarList == null || hwnd == null)
            return;
        if (progress < 0) {
            taskbarList.SetProgressState(hwnd, TBPF_NOPROGRESS);
        } else {
            long completed = Math.round(Math.min(progress, 1.0) * PROGRESS_TOTAL);
            taskbarList.SetProgressState(hwnd, TBPF_NORMAL);
            taskbarList.SetProgressValue(hwnd, completed, PROGRESS_TOTAL);
        }
    }

    /**
     * Vtable: IUnknown (0-2), ITaskbarList HrInit (3), AddTab, DeleteTab, ActivateTab,
     * SetActiveAlt (4-7), ITaskbarList2 MarkFullscreenWindow (8), ITaskbarList3
     * SetProgressValue (9), SetProgressState (10).
     */
    private static class ITaskbarList3 extends Unknown {
        ITaskbarList3(Pointer pvInstance) {
            super(pvInstance);
        }

        HRESULT HrInit() {
            return (HRESULT) _invokeNativeObject(3, new Object[]{getPointer()}, HRESULT.class);
        }

        HRESULT SetProgressValue(WinDef.HWND hwnd, long ullCompleted, long ullTotal) {
            return (HRESULT) _invokeNativeObject(9, new Object[]{getPointer(), hwnd, ullCompleted, ullTotal}, HRESULT.class);
        }

        HRESULT SetProgressState(WinDef.HWND hwnd, int tbpFlags) {
            return (HRESULT) _invokeNativeObject(10, new Object[]{getPointer(), hwnd, tbpFlags}, HRESULT.class);
        }
    }
}
