package com.talverex.app.ui;

import android.content.Context;

import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.backup.NativeBackupJobs;
import com.talverex.app.core.BackupTask;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.PluginRepository;
import com.talverex.app.runtime.BoundedGuestSessions;
import com.talverex.app.util.MaintenanceOwnership;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Decides whether pending host maintenance blocks the main entry. */
final class MainEntryMaintenance {
  private MainEntryMaintenance(){}

  /**
   * This is set once per application, on its first call, and never reset. It also records an empty set when
   * nothing was pending.
   */
  private static Set<String> baseline;
  /** The application whose first check set the baseline; another one sets its own. */
  private static Context baselineApp;

  static boolean blocksEntry(HarnessController ctl){
    try{
      // The data directory is two levels above the rootfs directory's parent.
      File dataDir=ctl.proot().getRootfsDir().getParentFile().getParentFile();
      if(BoundedGuestSessions.firstPending(dataDir)!=null){
        // A pending guest session always blocks entry.
        return true;
      }
      List<MaintenanceOwnership.Record> records=new ArrayList<>();
      for(HostMaintenancePending.Check check:HostMaintenancePending.inspectAll(dataDir)){
        if(!check.blocked){continue;}
        // An unreadable marker is treated as blocking rather than as available.
        if(check.unreadable()){return true;}
        records.add(new MaintenanceOwnership.Record(check.domain,check.operation));
      }
      Set<String> owned;
      synchronized(MainEntryMaintenance.class){
        // The records seen on the first check form the baseline for later checks.
        if(baseline==null||baselineApp!=ctl.context()){
          baselineApp=ctl.context();
          Set<String> initial=new HashSet<>();
          for(MaintenanceOwnership.Record record:records){initial.add(record.key());}
          baseline=Collections.unmodifiableSet(initial);
        }
        owned=baseline;
      }
      // The baseline is already fixed before this early return.
      if(records.isEmpty()){
        // Nothing pending: no need to look up live owners.
        return false;
      }
      return MaintenanceOwnership.blocksEntry(records,owned,liveOwners(ctl.context()));
    }catch(Exception | LinkageError e){return true;}
  }

  /**
   * This maps busy components to the owners that may hold pending maintenance.
   */
  private static Set<MaintenanceOwnership.Owner> liveOwners(Context c){
    Set<MaintenanceOwnership.Owner> live=EnumSet.noneOf(MaintenanceOwnership.Owner.class);
    if(PluginRepository.get(c).isBusy()){live.add(MaintenanceOwnership.Owner.PLUGINS);}
    if(BackupTask.get(c).maintenanceBusy()||NativeBackupJobs.get(c).state().busy){
      live.add(MaintenanceOwnership.Owner.MAINTENANCE);
    }
    return live;
  }
}
