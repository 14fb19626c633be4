/*
 * Runs the check on a worker executor and delivers its result on the UI executor. Delivery happens
 * only if no later submit or cancel has bumped the revision and active still returns true.
 */
package com.talverex.app.ui;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Runs the maintenance check off the UI thread and drops results of superseded or cancelled checks. */
final class MainEntryGate {
  @FunctionalInterface interface Check { boolean needsMaintenance() throws Exception; }
  @FunctionalInterface interface Delivery { void accept(boolean needsMaintenance,boolean checkFailed); }

  private long revision;

  void cancel(){revision++;}

  void submit(Executor worker,Executor ui,Check check,BooleanSupplier active,Delivery delivery){
    long generation=++revision;
    worker.execute(()->{
      boolean needed=false;
      boolean failed=true;
      // If the check throws, needed stays false and failed stays true, so the result delivered is
      // false, true.
      try{needed=check.needsMaintenance();failed=false;}catch(Exception ignored){}
      boolean maintenance=needed;
      boolean checkFailed=failed;
      ui.execute(()->{
        if(generation!=revision||!active.getAsBoolean()){return;}
        delivery.accept(maintenance,checkFailed);
      });
    });
  }
}
