// Plain stand-in for the integrity server's settings and download sources, seeded from settings.json, reached through LocalClient.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.ConfigSpec;
import com.vmware.vim.binding.integrity.DailyScheduler;
import com.vmware.vim.binding.integrity.HostRemediationScheduleOption;
import com.vmware.vim.binding.integrity.HourlyScheduler;
import com.vmware.vim.binding.integrity.MonthlyByDayScheduler;
import com.vmware.vim.binding.integrity.NewUpdateConfigSpec;
import com.vmware.vim.binding.integrity.Scheduler;
import com.vmware.vim.binding.integrity.SoftwareUpdateURL;
import com.vmware.vim.binding.integrity.URLTestResult;
import com.vmware.vim.binding.integrity.VcIntegrity;
import com.vmware.vim.binding.integrity.WeeklyScheduler;
import com.vmware.vim.binding.integrity.fault.OperationNotAllowed;
import com.vmware.vim.binding.integrity.fault.ReadOnlyObject;
import com.vmware.vim.binding.integrity.option.OptionValue;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SystemError;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * What the integrity server is given and answers back (as copies): its configuration, the recurring
 * update download and notification check (the inventory's scheduled task of each shows its next
 * run), its options (the service ports are those of its extension record) and its download
 * sources. URL and proxy tests never leave this machine: an address is reachable when it is on
 * this machine and answers there. The state is shared with this package under this object's lock.
 */
final class Settings {

   /** The seed file's content, and the state. */
   public static final class Seed {
      public ConfigSpec config;
      public NewUpdateConfigSpec updateConfig;
      public DailyScheduler updateSchedule;
      /** The schedule of the notification check, whose other settings are in integrity.json. */
      public HourlyScheduler notificationSchedule;
      public Map<String, Object> options;
      public List<SoftwareUpdateURL> urls;
   }

   /** The calendar field each kind of schedule repeats in. */
   private static final Map<Class<?>, Integer> REPEATS = Map.of(HourlyScheduler.class, Calendar.HOUR_OF_DAY,
         DailyScheduler.class, Calendar.DAY_OF_MONTH, WeeklyScheduler.class, Calendar.WEEK_OF_YEAR,
         MonthlyByDayScheduler.class, Calendar.MONTH);

   private final Inventory inventory;
   final Seed state;
   /** The integrity server's seed: the power actions in its description, the notification check's settings. */
   final IntegrityServer.Seed integrity;
   final Options optionManager = new Options();

   Settings(Inventory inventory, IntegrityServer.Seed integrity) throws IOException {
      this.inventory = inventory;
      this.integrity = integrity;
      try (InputStream in = Settings.class.getResourceAsStream("/settings.json")) {
         state = Inventory.mapper().readValue(in, Seed.class);
      }
      state.updateConfig.newUpdateScheduler = state.updateSchedule;
      integrity.notificationConfig.newUpdateScheduler = state.notificationSchedule;
      for (Extension.ServerInfo server : inventory.extension("com.vmware.vcIntegrity").server) {
         state.options.put("SOAP".equals(server.type) ? "registry.servicePorts.SoapPort" : "registry.servicePorts.WebPort",
               URI.create(server.url).getPort());
      }
      state.options.put("registry.servicePorts.VUMServer", InetAddress.getLoopbackAddress().getHostAddress());
   }

   private static <T> T copy(T value) {
      T copy = Inventory.copy(value);
      if (copy instanceof NewUpdateConfigSpec) {
         ((NewUpdateConfigSpec) copy).newUpdateScheduler = copy(((NewUpdateConfigSpec) value).newUpdateScheduler);
      }
      return copy;
   }

   synchronized ConfigSpec getConfig() {
      return copy(state.config);
   }

   /** Keeps the parts given; the host options need a known failure action and power action. */
   synchronized void setConfig(ConfigSpec config) {
      HostRemediationScheduleOption host = config.hostRemediationScheduleOption;
      if (host != null && (Arrays.stream(HostRemediationScheduleOption.FailureAction.values()).noneMatch(action -> action.name().equals(host.failureAction))
            || Arrays.stream(integrity.description.preRemediationPowerAction).noneMatch(action -> action.key.equals(host.preRemediationPowerAction)))) {
         throw LocalClient.fault(new InvalidArgument(), "Unknown failure action or power action: " + host.failureAction + ", " + host.preRemediationPowerAction);
      }
      if (host != null) {
         state.config.hostRemediationScheduleOption = copy(host);
      }
      if (config.guestRemediationRollbackOption != null) {
         state.config.guestRemediationRollbackOption = copy(config.guestRemediationRollbackOption);
      }
   }

   synchronized NewUpdateConfigSpec getNewUpdateConfig() {
      return copy(state.updateConfig);
   }

   synchronized void setNewUpdateConfig(NewUpdateConfigSpec config) {
      state.updateConfig = schedule("com.vmware.vcIntegrity.SigUpdateTask", config);
   }

   synchronized NewUpdateConfigSpec getNewNotificationConfig() {
      return copy(integrity.notificationConfig);
   }

   synchronized void setNewNotificationConfig(NewUpdateConfigSpec config) {
      integrity.notificationConfig = schedule("com.vmware.vcIntegrity.CheckNotificationTask", config);
   }

   /** Sets the next run of the scheduled tasks of the type: the schedule's first run from now, none when disabled. */
   private NewUpdateConfigSpec schedule(String taskTypeId, NewUpdateConfigSpec config) {
      Scheduler scheduler = config.newUpdateScheduler;
      Integer field = scheduler == null ? null : REPEATS.get(scheduler.getClass());
      // Every repeating kind of schedule has an interval.
      int interval = field == null ? 0 : Inventory.mapper().valueToTree(scheduler).path("interval").asInt();
      if (field != null && (interval < 1 || scheduler.activeTime == null)) {
         throw LocalClient.fault(new InvalidArgument(), "A schedule needs a start and an interval of at least 1.");
      }
      Calendar next = scheduler == null || scheduler.activeTime == null ? null : (Calendar) scheduler.activeTime.clone();
      while (next != null && field != null && next.before(Calendar.getInstance())) {
         next.add(field, interval);
      }
      Calendar nextRun = config.enabled && next != null && next.after(Calendar.getInstance()) ? next : null;
      synchronized (inventory.seed.scheduledTasks) {
         inventory.seed.scheduledTasks.stream().filter(task -> taskTypeId.equals(task.taskTypeId))
               .forEach(task -> {
                  task.nextRunTime = nextRun;
                  task.lastModifiedTime = Calendar.getInstance();
               });
      }
      return copy(config);
   }

   /** The IPv4 addresses of this machine. */
   String[] retrieveHostIPAddresses() {
      try {
         return NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
               .filter(address -> address instanceof Inet4Address).map(InetAddress::getHostAddress).toArray(String[]::new);
      } catch (IOException e) {
         throw LocalClient.fault(new SystemError(), e.getMessage());
      }
   }

   /** Each URL succeeds when the proxy ("[user:password@]server:port"), or without one the URL, is reachable. */
   VcIntegrity.InternetConnectionResult[] testInternetConnection(String proxyUrl, String[] urls) {
      String proxy = proxyUrl == null || proxyUrl.isEmpty() ? null : "http://" + proxyUrl.substring(proxyUrl.lastIndexOf('@') + 1);
      return Arrays.stream(urls).map(url -> {
         VcIntegrity.InternetConnectionResult result = new VcIntegrity.InternetConnectionResult();
         result.url = url;
         result.success = reachable(proxy != null ? proxy : url);
         return result;
      }).toArray(VcIntegrity.InternetConnectionResult[]::new);
   }

   /** The URL when it is a well-formed http(s) URL with a host; null otherwise. */
   private static URI parse(String url) {
      try {
         URI uri = url == null ? null : new URI(url);
         return uri != null && uri.getHost() != null && uri.getScheme().matches("(?i)https?") ? uri : null;
      } catch (URISyntaxException e) {
         return null;
      }
   }

   /**
    * Whether the URL's address is on this machine and accepts a connection at its port; names
    * other than localhost are not resolved and other addresses are never contacted.
    */
   static boolean reachable(String url) {
      URI uri = parse(url);
      try {
         InetAddress address = uri == null ? null : "localhost".equalsIgnoreCase(uri.getHost()) ? InetAddress.getLoopbackAddress()
               : uri.getHost().matches("[0-9.]+|\\[.*\\]") ? InetAddress.getByName(uri.getHost()) : null;
         if (address == null || !address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null) {
            return false;
         }
         try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, uri.getPort() > 0 ? uri.getPort()
                  : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80), 2000);
            return true;
         }
      } catch (IOException e) {
         return false;
      }
   }

   /** The OptionManager: the options, the download sources and their tests. */
   final class Options {
      public OptionValue[] queryView(String[] keys) {
         synchronized (Settings.this) {
            return Arrays.stream(keys).map(key -> new OptionValue(key, option(key))).toArray(OptionValue[]::new);
         }
      }

      /** Sets known options to values of the kind they hold. */
      public void updateValue(OptionValue[] values) {
         synchronized (Settings.this) {
            for (OptionValue value : values) {
               Object old = option(value.key);
               if (value.value == null || !old.getClass().isInstance(value.value)) {
                  throw LocalClient.fault(new InvalidArgument(), "The option " + value.key + " takes a " + old.getClass().getSimpleName());
               }
            }
            Arrays.stream(values).forEach(value -> state.options.put(value.key, value.value));
         }
      }

      private Object option(String key) {
         if (!state.options.containsKey(key)) {
            throw LocalClient.fault(new InvalidName(), "No option " + key);
         }
         return state.options.get(key);
      }

      public SoftwareUpdateURL[] getUpdateURLs() {
         synchronized (Settings.this) {
            return copy(state.urls.toArray(new SoftwareUpdateURL[0]));
         }
      }

      /** Adds sources with well-formed URLs that are not sources yet. */
      public void setUpdateURLs(SoftwareUpdateURL[] urls) {
         synchronized (Settings.this) {
            for (SoftwareUpdateURL url : urls) {
               if (parse(url.url) == null) {
                  throw LocalClient.fault(new InvalidArgument(), "Not an http(s) URL: " + url.url);
               }
               if (state.urls.stream().anyMatch(source -> source.url.equals(url.url))) {
                  throw LocalClient.fault(new OperationNotAllowed(), "Already a download source: " + url.url);
               }
            }
            state.urls.addAll(Arrays.asList(copy(urls)));
         }
      }

      /** Removes sources other than those of the system. */
      public void deleteUpdateURLs(String[] urls) {
         synchronized (Settings.this) {
            for (String url : urls) {
               if (source(url).systemDefined) {
                  throw LocalClient.fault(new ReadOnlyObject(), "A download source of the system can't be removed: " + url);
               }
            }
            state.urls.removeIf(source -> Arrays.asList(urls).contains(source.url));
         }
      }

      public void setURLEnabledByName(String url, boolean enabled) {
         synchronized (Settings.this) {
            source(url).enabled = enabled;
         }
      }

      private SoftwareUpdateURL source(String url) {
         return state.urls.stream().filter(source -> source.url.equals(url)).findFirst()
               .orElseThrow(() -> LocalClient.fault(new InvalidName(), "No download source " + url));
      }

      public URLTestResult testUpdateDepotURL(String url) {
         return test(url, SoftwareUpdateURL.URLType.ThirdPartyHostPatches.name());
      }

      public URLTestResult testUpdateURL(String url, String urlType) {
         if (Arrays.stream(SoftwareUpdateURL.URLType.values()).noneMatch(type -> type.name().equals(urlType))) {
            throw LocalClient.fault(new InvalidArgument(), "Unknown URL type " + urlType);
         }
         return test(url, urlType);
      }

      /** A reachable source holds updates of the type; a malformed URL is an invalid argument. */
      private URLTestResult test(String url, String urlType) {
         if (parse(url) == null) {
            throw LocalClient.fault(new InvalidArgument(), "Not an http(s) URL: " + url);
         }
         URLTestResult result = new URLTestResult();
         result.url = url;
         result.testResult = reachable(url);
         if (result.testResult) {
            result.urlTypes = new String[] { urlType };
         } else {
            result.reason = new LocalizableMessage();
            result.reason.key = "urlNotReachable";
            result.reason.message = "Cannot connect to " + url;
         }
         return result;
      }
   }
}
