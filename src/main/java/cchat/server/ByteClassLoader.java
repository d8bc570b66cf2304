package cchat.server;

/**
 *  The ByteClass Loader is used by the ChatServer class (class loader) 
 *  to load class bytes.
 **/

public class ByteClassLoader extends ClassLoader {
  
   //  store class attributes for this instance of ByteClassLoader
   String clName;        // class name
   byte[] clBytes;       // class bytes
   Class c;

   /** Constructor for ByteClassLoader , which initilized class fields
       @param name The class name for the class to be loaded.
       @param classbytes The byte array that can be used to define the class. **/
   public ByteClassLoader( String name, byte[] classbytes){
      clName = name;
      clBytes = classbytes;
   }

   /** Simply calls the ClassLoader's defineClass and resolveClass methods 
       using the the class name and class bytes to load a class.
       Any other name is looked up as a system class.
       @param name The class name for the class to be loaded.
       @param resolve The boolean if the class should also be resolved.  **/
   public Class loadClass (String name, boolean resolve) throws ClassNotFoundException {
      // Only the one named class is defined here; every other name goes to the system loader.
      if( name.equals(clName)) {
         // The class is defined once and cached in c, so repeat requests return the same Class
         // instead of defining it again.
         if (c == null)
	   c = defineClass(clBytes, 0, clBytes.length);
         // A resolve failure is only logged; the class is still returned unresolved.
         try {
	   if (resolve)
	     resolveClass(c);
         } catch (Exception e) {
            System.err.println("Resolve exception:");
            e.printStackTrace(System.err);
         }
         return c;
     } else {
         return findSystemClass(name);
      }
   }
}
