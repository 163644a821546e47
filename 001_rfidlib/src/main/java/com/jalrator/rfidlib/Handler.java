package com.jalrator.rfidlib;

import java.util.ArrayList;
import java.util.List;

public class Handler {
    private final static boolean DEBUG=false;
    private final List<Message>list=new ArrayList<>();

    public Handler(){
        InitThread();
    }
    private HandlerThread thread;

    public void InitThread(){
        if( this.thread==null ){
            this.thread=new HandlerThread(this);
            this.thread.setName("HandlerThread");
            this.thread.start();
        }
    }

    public synchronized void clean(){
        if( this.list!=null ){
            this.list.clear();
        }
    }
    /**
     * Drops pending messages and interrupts the worker; the worker stops at its next loop check or
     * while sleeping.
     */
    public synchronized void Release(){
        this.clean();
        if( this.thread!=null ) {
            if( this.thread.isAlive() ){
                this.thread.interrupt();
            }
            this.thread=null;
        }
    }
    @Override
    protected void finalize() throws Throwable {
        this.Release();
        super.finalize();
    }

    private static class HandlerThread extends Thread{
        private Handler linkHandler;
        public HandlerThread(Handler handler){
            this.linkHandler=handler;
            this.setName("HandlerThread");
        }
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if( this.linkHandler!=null ){
                if( (this.linkHandler.list!=null) && (this.linkHandler.list.size()>0) ) {
                    synchronized (this) {
                        this.linkHandler.list.clear();
                    }
                }
                this.linkHandler=null;
            }
        }
        @Override
        public void run() {
            while( !this.isInterrupted() ) {
                //发送未处理的消息
                long t=System.currentTimeMillis();
                try {
                    if( this.linkHandler!=null ){
                        if( this.linkHandler.list==null ){
                            continue;
                        }
                        if( this.linkHandler.list.size()>0 ){
                            // If handleMessage throws, the exception is swallowed; messages
                            // already marked are removed on a later pass, and the throwing message
                            // stays unmarked and runs again.
                            try {
                                // handle every message that is due, then drop the handled ones
                                for (Handler.Message m : this.linkHandler.list) {
                                    // A message runs only once its time is strictly before this
                                    // pass's timestamp, so a message created in the same
                                    // millisecond waits for a later pass; a message sent with a
                                    // 500 ms delay at 1000 becomes due once t exceeds 1500.
                                    if (m.time < t) {
                                        this.linkHandler.handleMessage(m);
                                        // Handled messages are only marked here and removed after
                                        // the loop, because removing from an ArrayList inside a
                                        // for-each loop would throw
                                        // ConcurrentModificationException.
                                        m.isDone = true;
                                    }
                                }
                                synchronized (this) {
                                    this.linkHandler.list.removeIf(m -> m.isDone);
                                }
                            }catch(Exception ex){}
                        }else{
                            // With an empty queue the worker naps 1 ms per pass; an interrupt here
                            // ends the thread.
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                errorCount+=1;
                                if(DEBUG)System.out.println( "sleep3:"+e.toString() );
                                break;
                            }

                        }
                    }else{
                        break;
                    }
                }catch (Exception ex){
                    errorCount+=1;
                    if(DEBUG)System.out.println( "while5:"+ex.toString() );
                    break;
                }
            }
            this.linkHandler =null;
        }
    }
    public static class Message {
        public boolean isDone=false;
        public long time;
        public int what;
        public int arg0;
        public int arg1;
        public int arg2;
        public Object obj;
        public Message(int what){
            this.what=what;
            this.time=System.currentTimeMillis();
            isDone=false;
        }
        public Message(int what,int arg0){
            this.what=what;
            this.arg0=arg0;
            this.time=System.currentTimeMillis();
            isDone=false;
        }
        public Message(int what,int arg0,int arg1){
            this.what=what;
            this.arg0=arg0;
            this.arg1=arg1;
            this.time=System.currentTimeMillis();
            isDone = false;
        }
        public Message(int what,int arg0,int arg1,int arg2){
            this.what=what;
            this.arg0=arg0;
            this.arg1=arg1;
            this.arg2=arg2;
            this.time=System.currentTimeMillis();
            isDone=false;
        }
        public Message(int what, int arg0, int arg1, int arg2,Object obj){
            this.what=what;
            this.arg0=arg0;
            this.arg1=arg1;
            this.arg2=arg2;
            this.obj=obj;
            this.time=System.currentTimeMillis();
            isDone=false;
        }

        @Override
        public String toString() {
            return "Message{" +
                    "what=" + what +
                    ",arg0=" + arg0 +
                    ",arg1=" + arg1 +
                    ",arg2=" + arg2 +
                    ",obj=" + obj +
                    ",time=" + time +
                    '}';
        }
    }


    /**
     * Does nothing by default; subclasses override it, and it is called on the worker thread, not
     * on the sender's thread.
     */
    public void handleMessage(Handler.Message msg) {

    }
    public synchronized void sendEmptyMessage(int what) {
        Message m=new Message(what);
        synchronized (this) {
            if (this.list != null) {
                this.list.add(m);
            }
        }
        // Starts a new worker only when none exists, so sending after Release brings the queue
        // back to life.
        this.InitThread();
    }
    public synchronized void removeMessages(int what){
        synchronized (this) {
            if (this.list != null) {
                this.list.removeIf(m->m.what==what);
            }
        }
        this.InitThread();
    }
    public synchronized void cleanMessages(){
        synchronized (this) {
            if (this.list != null) {
                this.list.clear();
            }
        }
        this.InitThread();
    }
    public synchronized void sendEmptyMessageDelayed(int what, int millis) {
        Message m=new Message(what);
        // Due time is now plus millis, so zero or a negative delay makes the message due at once.
        m.time=System.currentTimeMillis()+millis;
        synchronized (this) {
            if (this.list != null) {
                this.list.add(m);
            }
        }
        this.InitThread();
    }

    private static int errorCount=0;
}
