package com.solrator.toolkit.security.crypto.cipher;

import java.security.PrivilegedExceptionAction;

/**
 * Builds a CipherEngine from a class name inside run, so it can be passed to a privileged-action
 * caller.
 */
class CipherImplLoader implements PrivilegedExceptionAction
{
   /**
    * Must name a CipherEngine subclass with an accessible no-argument constructor; any other class
    * fails the cast in run.
    */
   final String            implClassName;
   final SymmetricBlockCipher cipher;

   CipherImplLoader
      (
      final
         SymmetricBlockCipher cipher,
      final
         String            className
      )
      throws IllegalAccessException,
             InstantiationException,
             ClassNotFoundException
   {
      super();
      this.cipher = cipher;
      this.implClassName = className;
   }

   /**
    * run
    *
    * @return CipherEngine -- the engine object created
    *
    * @throws Exception
    */
   public
   CipherEngine run() throws Exception
   {
      //
      // get a new instance of the injected class
      //
      return (CipherEngine)
         Class.forName(this.implClassName).newInstance();
   }

}
