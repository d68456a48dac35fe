package app.comm;

public final class RunContinuation extends c3.c_2 {
   public ZkPrefsStore L$0;

   public Object result;

   public int label;

   public final DeviceSync owner;

   public RunContinuation(DeviceSync owner, a3.e_2 completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object i(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Re-enters run with null arguments; the result and flagged label travel in this object.
      return this.owner.run(null, null, this);
   }
}
