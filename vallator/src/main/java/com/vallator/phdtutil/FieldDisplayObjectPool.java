/*
 * Object pool whose create hook supplies a new FieldDisplayObject whenever the pool needs one.
 */
package com.vallator.phdtutil;

class FieldDisplayObjectPool extends ObjectPool
{
   public FieldDisplayObjectPool()
   {
   }

   Object create()
   {
      return new FieldDisplayObject();
   }
}
