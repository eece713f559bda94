/*
 * Reads one scheduled task from the Update Manager server named by a reference URI and returns its
 * action wrapped in a ScheduledTaskAdditionalData. The public method takes the server GUID from
 * the URI and asks the inherited service provider for that server's service. It then gets the
 * service's ScheduledTaskManager and fetches the task through a helper that times the remote get
 * call. Any exception is handed to ExceptionLocalizingAspect first and then rethrown unchanged.
 */
package com.vmware.vum.dataservice.impl;

import com.vmware.vim.binding.integrity.ScheduledTaskManager;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.type;
import com.vmware.vum.VumRefUtil;
import com.vmware.vum.aspects.ExceptionLocalizingAspect;
import com.vmware.vum.aspects.RemoteInvocationTimingAspect;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerService;
import com.vmware.vum.client.adapters.updatemanager.UpdateManagerServiceProvider;
import com.vmware.vum.model.ScheduledTaskAdditionalData;

import java.net.URI;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ScheduledTaskPropertyProviderAdapterImpl extends BasePropertyProviderAdapterImpl{
    // describes the timed ScheduledTaskManager.get call for the timing log
    private static final JoinPoint.StaticPart GET_CALL;

    static {
        // The Factory and the StaticPart it builds only supply the signature text that the timing
        // log prints; the get call itself never goes through them.
        final Factory factory = new Factory("ScheduledTaskPropertyProviderAdapterImpl.java",
                                            ScheduledTaskPropertyProviderAdapterImpl.class);
        GET_CALL = factory.makeSJP("method-call",
                                   factory.makeMethodSig("401", "get", "com.vmware.vim.binding.integrity.ScheduledTaskManager",
                                                         "com.vmware.vim.binding.vmodl.ManagedObjectReference", "arg0", "",
                                                         "com.vmware.vim.binding.vim.scheduler.ScheduledTaskInfo"), 42);
    }

    /**
     * The provider is kept by the base class and read back through getUpdateManagerServiceProvider
     * on every lookup.
     */
    public ScheduledTaskPropertyProviderAdapterImpl(final UpdateManagerServiceProvider updateManagerServiceProvider) {
        super(updateManagerServiceProvider);
    }

    @type("vum:ScheduledTaskManager")
    public ScheduledTaskAdditionalData getScheduledTaskAdditionalData(final URI vumRef,
                                                                      final ManagedObjectReference scheduledTask)
                                                                                                          throws Exception {
        try {
            // The URI only selects which server to talk to; scheduledTask is the object actually
            // fetched from that server.
            final String serverGuid = VumRefUtil.getServerGuid(vumRef);

            final UpdateManagerService vumService = getUpdateManagerServiceProvider()
                                                                            .getService(serverGuid);
            final ScheduledTaskManager scheduledTaskManager = vumService.getScheduledTaskManager();

            // Goes through the timing helper, so a slow get is logged but its result is passed
            // back unchanged.
            ScheduledTaskInfo scheduled = getScheduledTaskInfo(scheduledTaskManager, scheduledTask);

            ScheduledTaskAdditionalData scheduledAdditionalData = new ScheduledTaskAdditionalData();
            // Only the action field is carried over, so any other ScheduledTaskInfo field a caller
            // needs must be copied here as well.
            scheduledAdditionalData.action = scheduled.action;
            return scheduledAdditionalData;
        } catch (Exception e) {
            // let the localizing aspect process the exception before it is rethrown
            ExceptionLocalizingAspect.aspectOf()
                    .ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(e);
            // Rethrowing the same object keeps its type and stack trace, which the declared throws
            // Exception permits.
            throw e;
        }
    }

    /**
     * Calls ScheduledTaskManager.get and logs the time the remote call took.
     */
    private static ScheduledTaskInfo getScheduledTaskInfo(final ScheduledTaskManager manager,
                                                          final ManagedObjectReference reference) {
        final long startTimeMs = System.currentTimeMillis();
        // If get throws, nothing is logged and the exception goes straight to the caller.
        final ScheduledTaskInfo result = manager.get(reference);
        final long execTimeMs = System.currentTimeMillis() - startTimeMs;
        // Example: a 620 ms call logs a warning. A 120 ms call logs at info only when
        // updatemanager.forceRemoteInvocationTiming is set to any value, and is silent otherwise.
        // Exactly 500 ms counts as fast.
        if (execTimeMs > 500L) {
            final String name = GET_CALL.getSignature().toShortString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger()
                    .warn("Executing " + name + " took too long: " + execTimeMs + " ms.");
        } else if (System.getProperty("updatemanager.forceRemoteInvocationTiming") != null) {
            final String name = GET_CALL.getSignature().toShortString();
            RemoteInvocationTimingAspect.ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger()
                    .info("Executing " + name + " took : " + execTimeMs + " ms.");
        }
        return result;
    }
}
