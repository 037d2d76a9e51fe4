/*
 * Runs the generator's prime candidate search as a Runnable and keeps its result for later
 * retrieval.
 */
package com.solrator.toolkit.security.provider;

class KeyGenerationTask implements Runnable {
   final RSAKeyPairGenerator generator;
   /**
    * Stays null until run has completed.
    */
   PrimeResult               result;

   KeyGenerationTask( RSAKeyPairGenerator generator ) {
      this.generator = generator;
   }

   public void run() {
      result = generator.generatePrimeCandidate();
   }

   PrimeResult getResult() {
      return result;
   }
}
