package app.comm;

public final class SyncContinuation extends c3.c_2 {
   public Object L$0;

   public Object L$1;

   public Object L$2;

   public Object L$3;

   public Object L$4;

   public Object L$5;

   public ReadResult L$6;

   public String L$7;

   public Object result;

   public int label;

   public final DeviceSync owner;

   public SyncContinuation(DeviceSync owner, a3.e_2 completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object i(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Re-enters sync with null arguments; the saved L$ fields, result and sign-flagged label
      // travel in this object.
      return this.owner.sync(null, null, null, null, this);
   }
}
