/*
 * Stand-in for the native Tcl bridge of com.torrazo.tcl.interpreter.NativeTclWrapper (not the
 * real bridge library). It serves the wrapper's native methods on the system Tcl 8.6:
 * interpreters are created and evaluated on the calling Java thread, output of the channels set
 * up by setupTclOutputChannel0 goes to NativeTclWrapper.printOutput, and registered procs call
 * NativeTclWrapper.runProc.
 */
#include <jni.h>
#include <tcl.h>
#include <errno.h>
#include <stdint.h>
#include <string.h>

static JavaVM *jvm;
static jclass wrapperClass, stringClass;
static jfieldID interpField, threadField, resultField;
static jmethodID printOutputId, runProcId, getMessageId, toStringId;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

static JNIEnv *currentEnv(void) {
	JNIEnv *env = NULL;
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return NULL;
	return env;
}

static Tcl_Interp *interpOf(JNIEnv *env, jobject self) {
	return (Tcl_Interp *) (intptr_t) (*env)->GetLongField(env, self, interpField);
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_initIds0(JNIEnv *env, jclass cls) {
	jclass throwable = (*env)->FindClass(env, "java/lang/Throwable");
	wrapperClass = (*env)->NewGlobalRef(env, cls);
	stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
	interpField = (*env)->GetFieldID(env, cls, "interpreterPointer", "J");
	threadField = (*env)->GetFieldID(env, cls, "tclThreadPointer", "J");
	resultField = (*env)->GetFieldID(env, cls, "resultString", "Ljava/lang/String;");
	printOutputId = (*env)->GetStaticMethodID(env, cls, "printOutput", "(ILjava/lang/String;)V");
	runProcId = (*env)->GetMethodID(env, cls, "runProc", "([Ljava/lang/String;)Ljava/lang/String;");
	getMessageId = (*env)->GetMethodID(env, throwable, "getMessage", "()Ljava/lang/String;");
	toStringId = (*env)->GetMethodID(env, throwable, "toString", "()Ljava/lang/String;");
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_createInterpreter0(JNIEnv *env, jobject self) {
	static int initialised;
	if (!initialised) {
		Tcl_FindExecutable(NULL);
		initialised = 1;
	}
	Tcl_Interp *interp = Tcl_CreateInterp();
	(*env)->SetLongField(env, self, interpField, (jlong) (intptr_t) interp);
	(*env)->SetLongField(env, self, threadField, (jlong) (intptr_t) Tcl_GetCurrentThread());
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_deleteInterpreter0(JNIEnv *env, jobject self) {
	Tcl_Interp *interp = interpOf(env, self);
	if (interp != NULL)
		Tcl_DeleteInterp(interp);
	(*env)->SetLongField(env, self, interpField, 0);
}

/* Output channel: the instance data is the channel id handed to printOutput. */

static int channelClose(ClientData data, Tcl_Interp *interp) {
	ckfree(data);
	return 0;
}

static int channelInput(ClientData data, char *buf, int toRead, int *errorCode) {
	*errorCode = EINVAL;
	return -1;
}

static int channelOutput(ClientData data, const char *buf, int toWrite, int *errorCode) {
	JNIEnv *env = currentEnv();
	if (env == NULL || (*env)->PushLocalFrame(env, 4) != 0)
		return toWrite;
	char *text = ckalloc(toWrite + 1);
	memcpy(text, buf, toWrite);
	text[toWrite] = '\0';
	jstring s = (*env)->NewStringUTF(env, text);
	ckfree(text);
	if (s != NULL)
		(*env)->CallStaticVoidMethod(env, wrapperClass, printOutputId, *(int *) data, s);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->PopLocalFrame(env, NULL);
	return toWrite;
}

static void channelWatch(ClientData data, int mask) {
}

static int channelHandle(ClientData data, int direction, ClientData *handle) {
	return TCL_ERROR;
}

static Tcl_ChannelType javaChannelType = {
	.typeName = "java",
	.version = TCL_CHANNEL_VERSION_5,
	.closeProc = channelClose,
	.inputProc = channelInput,
	.outputProc = channelOutput,
	.watchProc = channelWatch,
	.getHandleProc = channelHandle,
};

/* Makes the named standard channel of this thread and interpreter write to Java. */
JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_setupTclOutputChannel0(JNIEnv *env, jobject self,
		jstring channelName, jint channelId) {
	Tcl_Interp *interp = interpOf(env, self);
	const char *name = (*env)->GetStringUTFChars(env, channelName, NULL);
	int *data = (int *) ckalloc(sizeof(int));
	*data = channelId;
	Tcl_Channel chan = Tcl_CreateChannel(&javaChannelType, name, data, TCL_WRITABLE);
	Tcl_SetChannelOption(NULL, chan, "-buffering", "none");
	Tcl_SetChannelOption(NULL, chan, "-encoding", "utf-8");
	Tcl_SetChannelOption(NULL, chan, "-translation", "lf");
	/* The thread keeps a reference, so later interpreters of the thread get the channel too. */
	Tcl_RegisterChannel(NULL, chan);
	Tcl_SetStdChannel(chan, strcmp(name, "stderr") == 0 ? TCL_STDERR : TCL_STDOUT);
	Tcl_Channel old = Tcl_GetChannel(interp, name, NULL);
	if (old != chan) {
		if (old != NULL)
			Tcl_UnregisterChannel(interp, old);
		Tcl_RegisterChannel(interp, chan);
	}
	Tcl_ResetResult(interp);
	(*env)->ReleaseStringUTFChars(env, channelName, name);
}

JNIEXPORT jint JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_eval0(JNIEnv *env, jobject self, jstring script) {
	Tcl_Interp *interp = interpOf(env, self);
	const char *text = (*env)->GetStringUTFChars(env, script, NULL);
	Tcl_Preserve(interp);
	int code = Tcl_EvalEx(interp, text, -1, 0);
	(*env)->ReleaseStringUTFChars(env, script, text);
	(*env)->SetObjectField(env, self, resultField, (*env)->NewStringUTF(env, Tcl_GetStringResult(interp)));
	Tcl_Release(interp);
	return code;
}

/* A registered proc: calls runProc with the command words; a Java exception is a Tcl error. */
static int procCallback(ClientData data, Tcl_Interp *interp, int objc, Tcl_Obj *const objv[]) {
	JNIEnv *env = currentEnv();
	if (env == NULL || (*env)->PushLocalFrame(env, objc + 8) != 0) {
		Tcl_SetResult(interp, "no Java environment on this thread", TCL_STATIC);
		return TCL_ERROR;
	}
	jobjectArray args = (*env)->NewObjectArray(env, objc, stringClass, NULL);
	for (int i = 0; i < objc; i++)
		(*env)->SetObjectArrayElement(env, args, i, (*env)->NewStringUTF(env, Tcl_GetString(objv[i])));
	jstring result = (jstring) (*env)->CallObjectMethod(env, (jobject) data, runProcId, args);
	int code = TCL_OK;
	jthrowable error = (*env)->ExceptionOccurred(env);
	if (error != NULL) {
		(*env)->ExceptionClear(env);
		result = (jstring) (*env)->CallObjectMethod(env, error, getMessageId);
		if (result == NULL)
			result = (jstring) (*env)->CallObjectMethod(env, error, toStringId);
		code = TCL_ERROR;
	}
	Tcl_ResetResult(interp);
	if (result != NULL) {
		const char *text = (*env)->GetStringUTFChars(env, result, NULL);
		Tcl_SetObjResult(interp, Tcl_NewStringObj(text, -1));
		(*env)->ReleaseStringUTFChars(env, result, text);
	}
	(*env)->PopLocalFrame(env, NULL);
	return code;
}

static void procDelete(ClientData data) {
	JNIEnv *env = currentEnv();
	if (env != NULL)
		(*env)->DeleteGlobalRef(env, (jobject) data);
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_registerProc0(JNIEnv *env, jobject self, jstring procName) {
	const char *name = (*env)->GetStringUTFChars(env, procName, NULL);
	Tcl_CreateObjCommand(interpOf(env, self), name, procCallback, (*env)->NewGlobalRef(env, self), procDelete);
	(*env)->ReleaseStringUTFChars(env, procName, name);
}

/* Wakes the interpreter's thread from another thread: an empty event makes doOneEvent0 return. */

static int wakeEvent(Tcl_Event *event, int flags) {
	return 1;
}

JNIEXPORT jboolean JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_queueEvent0(JNIEnv *env, jobject self) {
	Tcl_ThreadId thread = (Tcl_ThreadId) (intptr_t) (*env)->GetLongField(env, self, threadField);
	Tcl_Event *event = (Tcl_Event *) ckalloc(sizeof(Tcl_Event));
	event->proc = wakeEvent;
	Tcl_ThreadQueueEvent(thread, event, TCL_QUEUE_TAIL);
	Tcl_ThreadAlert(thread);
	return JNI_TRUE;
}

static void timerExpired(ClientData data) {
	*(int *) data = 1;
}

/* Handles one event, waiting at most maxDelay ms; returns whether an event other than the
 * timeout was handled. The wait is cut to 100 ms, so that the caller, which looks at its other
 * event queues between calls, picks up their events soon. */
JNIEXPORT jboolean JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_doOneEvent0(JNIEnv *env, jobject self, jint maxDelay) {
	int expired = 0;
	Tcl_TimerToken timer = Tcl_CreateTimerHandler(maxDelay < 100 ? maxDelay : 100, timerExpired, &expired);
	Tcl_DoOneEvent(TCL_ALL_EVENTS);
	if (!expired)
		Tcl_DeleteTimerHandler(timer);
	return expired ? JNI_FALSE : JNI_TRUE;
}
