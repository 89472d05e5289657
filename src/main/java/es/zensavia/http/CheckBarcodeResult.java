/*
 * Holds the outcome of a barcode check: a message and, for a nonzero code, an
 * IllegalStateException built from the code and that message. The helpers the constructors use do
 * not call their targets directly. Each one reads a slot in a shared cache, links a call site
 * through the private bootstrap on first use, and then invokes the site's target with exactly
 * matching types. The bootstrap decodes its payload into an opcode, an owner class, a method name
 * and a descriptor, and then finds a static or virtual handle. Link failures are cached as well,
 * so a failed slot throws the same error on every later call.
 */
package es.zensavia.http;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CheckBarcodeResult {
	/**
	 * Null exactly when the int constructor received zero; hasError depends on this.
	 */
	private Exception error;
	private String message;
	
	/**
	 * The string code is converted through call-site slot 0; whatever that target throws
	 * propagates unchecked.
	 */
	public CheckBarcodeResult(String errorCode, String msg){
		this(parseCode(errorCode),msg);
	}
	
	public CheckBarcodeResult(int errorCode,String msg){
		this.message = msg;
		// Only zero means success; any other value, negative included, produces an exception.
		if (errorCode != 0){
			// Evaluated inside-out through slots 5, 4, 3 and 2: the code is appended to a fresh
			// builder, then the XmlServlet.DiagnosisServlet.s result, then msg, and finally the
			// builder is turned into text.
			this.error = new IllegalStateException(toText(appendText(appendPart(appendInt(new java.lang.StringBuilder(), errorCode),XmlServlet.DiagnosisServlet.s("")),msg)));
		}
		else
			this.error = null;
	}
	

    
    public final boolean hasError(){
    	if (this.error != null)
    		return true;
    	return false;
    }
    
    public final Exception getError(){
    	return this.error;
    }
    
    public final String getMessage(){
    	return this.message;
    }
	
	// Bootstrap for the linked call sites: the payload is decoded with a key taken from
	// the types argument into opcode, owner class, method name and method descriptor.
	private static java.lang.Object OK(java.lang.Object caller,java.lang.Object types,java.lang.Object target,java.lang.Object payload){
		char chars[];
		int key[];
		char transform[];

		// The body runs once, since loop becomes true on entry; any caught exception falls through
		// to the BootstrapMethodError below.
		boolean loop = false;
		while(loop==false) {
			try {
				loop = true;
				int a = 0, b = 0, c = 0, d = 0;

				// Accepts either a char[] or a String; a failed cast falls back to toCharArray.
				try{
					chars = (char[]) types;
				}
				catch (java.lang.Exception e){
					chars = ((java.lang.String) types).toCharArray();
				}

				key = new int[4];
				// Packs the first eight chars into four ints, with the odd index as the high half;
				// for example, chars[0]=0x0001 and chars[1]=0x0002 give key[0]=0x00020001. Fewer
				// than eight chars throws and ends in BootstrapMethodError.
				key[0] = (int) chars[1] << 16 | (int) chars[0];  key[1] = (int) chars[3] << 16 | (int) chars[2]; key[2] = (int) chars[5] << 16 | (int) chars[4]; key[3] = (int) chars[7] << 16 | (int) chars[6];

				try{
					// A char[] payload is not copied, so it is decoded in place inside the
					// caller's array.
					transform = (char[]) payload;
				}
				catch (java.lang.Exception e){
					transform = ((java.lang.String) payload).toCharArray();
				}

				for (int z=0;z<transform.length;z++){
					// Every block of eight chars first mixes a, b, c and d for 48 rounds; the
					// state is never reset, so each block depends on all the blocks before it.
					if (z%8==0){

						for (int j=0;j<=47;j++){
							b +=  (a + ( a<<6 ^ a>>8  )) +  (key[j%4] + j);

							a +=   (b + ( b<<6 ^ b>>8  )) +  (key[j%4] + j);


							d +=   (c + ( c<<6 ^ c>>8  )) +  (key[j%4] + j);

							c +=   (d + ( d<<6 ^ d>>8  )) +  (key[j%4] + j);
						}

					}

					// Positions 4 to 7 reuse the words of 0 to 3: the high half of a and c, the
					// low half of b and d; for example, z=9 gives case 1, the low 16 bits of b.
					switch(z%8){
						case 0:
							transform[z] ^= (char)((a>>16)); break;
						case 1:
							transform[z] ^= (char)(b); break;
						case 2:
							transform[z] ^= (char)((c>>16)); break;
						case 3:
							transform[z] ^= (char)(d); break;
						case 4:
							transform[z] ^= (char)((a>>16)); break;
						case 5:
							transform[z] ^= (char)(b); break;
						case 6:
							transform[z] ^= (char)((c>>16)); break;
						case 7:
							transform[z] ^= (char)(d); break;
						default:break;

					}


				}

				// Decoded layout: [0] opcode, [1] owner length, then the owner chars, a name
				// length, the name chars, and the rest is the descriptor; with [1]=3 the owner is
				// [2..4] and l ends at 5, where the name length sits.
				int l=2;
				int op=(int)transform[0];
				char[] m = new char[transform[1]];
				for(int o=0;o<m.length;o++){m[o]=transform[l];l++;}
				String c2 = new String(m);

				char[] f = new char[transform[l]];
				// Reads l+1 because l still points at the length char.
				for(int k=0; k < f.length; k++){f[k] = transform[l+1];l++;}
				String name = new String(f);

				// Every char after the name, up to the end, forms the descriptor.
				char[] b1 = new char[transform.length - l -1];

				for (int r=0;r<b1.length;r++){
					b1[r]=transform[l+1];
					l++;
				}
				java.lang.String descriptor = new String(b1);
				MethodType methodType = MethodType.fromMethodDescriptorString(descriptor, CheckBarcodeResult.class.getClassLoader());

				// Loads and initializes the owner with this class's loader.
				Class<?> owner = Class.forName(c2, true,CheckBarcodeResult.class.getClassLoader());
				MethodHandle mhf;
				// 184, the JVM invokestatic opcode, selects findStatic; every other value uses
				// findVirtual.
				switch (op){
					case 184:
						mhf = ((MethodHandles.Lookup) caller).findStatic(owner,name,methodType);
						break;
					default:
						mhf = ((MethodHandles.Lookup) caller).findVirtual(owner,name,methodType);
						
				}

				// asType matches the caller's expected type so the wrappers' invokeExact succeeds;
				// the constant site fixes the target for good.
				return new ConstantCallSite(mhf.asType((MethodType)target));
			}
			catch(java.lang.Exception e){
				// any failure ends in a BootstrapMethodError below
			}
		}
		throw new java.lang.BootstrapMethodError();
	}

	private static int parseCode(java.lang.Object parts) {
		// Two threads may both link here; keep retains only the first result, so all callers share
		// one site.
		Linkage linked = Linkage.cells.get(0);
		if (linked==null){
			try{
				// The four arguments map in order onto the bootstrap's caller, types, target and
				// payload; site checks the result against the third.
				linked = Linkage.keep(0, Linkage.site(lookupHandle(),MethodHandles.lookup(),"", parseCodeType(),""),null);
			}
			catch(java.lang.LinkageError ex){linked = Linkage.keep(0, null, ex);}
		}
		// invokeExact needs the int cast and the Object argument to match parseCodeType exactly.
		try{return (int) ((CallSite) linked.get()).getTarget().invokeExact(parts);}
		catch(Throwable e){throw Linkage.pass(e);}
	}

	/**
	 * Caches the bootstrap handle in slot 1, which every other slot uses to link.
	 */
	private static MethodHandle lookupHandle(){
		Linkage linked = Linkage.cells.get(1);

		if (linked==null){
			try{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CheckBarcodeResult.class,"", bootstrapType()),null);
			}
			catch(java.lang.ReflectiveOperationException ex){linked = Linkage.keep(1, null,Linkage.failure(ex));}
			catch(java.lang.LinkageError ex){ linked = Linkage.keep(1, null, ex);}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the bootstrap's four Object parameters and Object result.
	 */
	private static MethodType bootstrapType(){
		Class<?>[] args = {java.lang.Object.class,java.lang.Object.class,java.lang.Object.class,java.lang.Object.class};
		return MethodType.methodType(java.lang.Object.class, args);
	}

	private static MethodType parseCodeType(){
		Class<?>[] args = {java.lang.Object.class};
		return MethodType.methodType(int.class, args);
	}

	private static java.lang.String  toText(java.lang.Object arg0){
		Linkage linked = Linkage.cells.get(2);
		if (linked==null){
			try{
				linked = Linkage.keep(2, Linkage.site(lookupHandle(),MethodHandles.lookup(),"", toTextType(),""),null);
			}
			catch(java.lang.LinkageError ex){linked = Linkage.keep(2, null, ex);}
		}
		try{return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);}
		catch(Throwable e){throw Linkage.pass(e);}
	}

	private static MethodType toTextType(){
		Class<?>[] args = {java.lang.Object.class};
		return MethodType.methodType(java.lang.String.class, args);
	}

	private static java.lang.StringBuilder  appendText(java.lang.Object a0,java.lang.Object a1){
		Linkage linked = Linkage.cells.get(3);
		if (linked==null){
			try{
				linked = Linkage.keep(3, Linkage.site(lookupHandle(),MethodHandles.lookup(),"", appendType(),""),null);
			}
			catch(java.lang.LinkageError ex){linked = Linkage.keep(3, null, ex);}
		}
		try {
			return (java.lang.StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a0,a1);
		}
		catch(Throwable e){throw Linkage.pass(e);}
	}

	/**
	 * Shared by slots 3 and 4.
	 */
	private static MethodType appendType(){
		Class<?>[] args = {java.lang.Object.class,java.lang.Object.class};
		return MethodType.methodType(java.lang.StringBuilder.class, args);
	}

	private static java.lang.StringBuilder appendPart(java.lang.Object a0, java.lang.Object a1){
		Linkage linked = Linkage.cells.get(4);
		if (linked==null){
			try{
				linked = Linkage.keep(4, Linkage.site(lookupHandle(),MethodHandles.lookup(),"", appendType(),""),null);
			}
			catch(java.lang.LinkageError ex){linked = Linkage.keep(4, null, ex);}
		}
		try {
			return (java.lang.StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a0,a1);
		}
		catch(Throwable e){throw Linkage.pass(e);}
	}

	/**
	 * The int parameter stays primitive so the exact invocation matches appendIntType.
	 */
	private static java.lang.StringBuilder appendInt(java.lang.Object a0,int a1){
		Linkage linked = Linkage.cells.get(5);
		if (linked==null){
			try{
				linked = Linkage.keep(5, Linkage.site(lookupHandle(),MethodHandles.lookup(),"", appendIntType(),""),null);
			}
			catch(java.lang.LinkageError ex){linked = Linkage.keep(5, null, ex);}
		}
		try {
			return (java.lang.StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a0,a1);
		}
		catch(Throwable e){throw Linkage.pass(e);}
	}

	private static MethodType appendIntType(){
		Class<?>[] args = {java.lang.Object.class, int.class};
		return MethodType.methodType(java.lang.StringBuilder.class, args);
	}

	// Caches each linked call site (or the error from linking it) in its own cell.
	private static final class Linkage{
	  /**
	   * Errors pass unchanged; any other throwable, including a non-CallSite result or a type
	   * mismatch, becomes a BootstrapMethodError.
	   */
	  static Object site(MethodHandle bootstrap, Object... vars){
	    try{
	      Object result = bootstrap.invokeWithArguments(vars);
	      if(!(result instanceof CallSite))
	        throw new ClassCastException();
	      if(!((CallSite)result).getTarget().type().equals(vars[2]))
	        throw new WrongMethodTypeException();
	      return result;
	    }
	    catch(Error error){
	      throw error;
	    } catch(java.lang.Throwable throwable){
	      throw new BootstrapMethodError(throwable);
	    }
	  }

	  static Object constant(MethodHandle bootstrap, Object... vars){
	    try{
	      // Requires at least two parameters with a Lookup first; the result passes through an
	      // identity handle of type vars[2].
	      if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
	        throw new BootstrapMethodError();
	      return MethodHandles.identity((Class<?>)vars[2]).invoke(bootstrap.invokeWithArguments(vars));
	    }
	    catch(Error error){
	      throw error;
	    } catch(java.lang.Throwable throwable){
	      throw new BootstrapMethodError(throwable);
	    }
	  }

	  /**
	   * Six slots, indices 0 to 5, one per linked site or handle.
	   */
	  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
	  final Object value;
	  final LinkageError error;

	  Linkage(Object value, LinkageError error){
	    this.value = value;
	    this.error = error;
	  }

	  Object get(){
	    if(this.error != null)
	      throw this.error;
	    return this.value;
	  }

		/**
		 * The first write wins; later values for a filled slot are dropped.
		 */
		static Linkage keep(int site, Object value, LinkageError error){
	    cells.compareAndSet(site, null, new Linkage(value, error));
	    return cells.get(site);
	  }

	  /**
	   * A LinkageError cause is returned as it is; otherwise the error type follows the exception
	   * type, defaulting to IncompatibleClassChangeError, with the original cause, or else the
	   * exception, attached.
	   */
	  static LinkageError failure(ReflectiveOperationException exception){
	    if(exception.getCause() instanceof LinkageError)
	    return (LinkageError)exception.getCause();

	    LinkageError imposter = new IncompatibleClassChangeError(exception.getMessage());

	    if(exception instanceof IllegalAccessException)
	    imposter = new IllegalAccessError(exception.getMessage());
	    if(exception instanceof NoSuchMethodException)
	    imposter = new NoSuchMethodError(exception.getMessage());
	    if(exception instanceof NoSuchFieldException)
	    imposter = new NoSuchFieldError(exception.getMessage());

	    imposter.initCause(exception.getCause() == null ? exception : exception.getCause());
	    return imposter;
	  }
	  /**
	   * Rethrows any throwable without declaring it and never returns; the return type lets
	   * callers write throw pass(e).
	   */
	  static <T extends Throwable> RuntimeException pass(java.lang.Throwable exception) throws T{
	    throw (T)exception;
	  }
	}
}
