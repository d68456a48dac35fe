package app.comm;

import com.dorvitro.zk.ZkWorker;

public final class ZkWorkerContinuation extends c3.c_2 {
   public u2.e_2 L$0;

   public Object result;

   public int label;

   public final ZkWorker worker;

   public ZkWorkerContinuation(ZkWorker worker, a3.e_2 completion) {
      super(completion);
      this.worker = worker;
   }

   @Override
   public final Object i(Object result) {
      this.result = result;
      // Sets the sign bit of label, keeping its low bits, then re-enters doWork with this object.
      this.label |= Integer.MIN_VALUE;
      return this.worker.doWork(this);
   }
}
