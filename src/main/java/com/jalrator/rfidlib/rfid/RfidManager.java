/*
 * Connects a serial or port link to a set of RFID reader protocol parsers and keeps the list of
 * tags they report. Bytes arriving through OnReceive are checked for battery and config frames,
 * and everything else goes into a receive pipe. A single worker thread takes one queued command
 * per pass, sends it, then polls for up to about 200 ms, draining the pipe through the currently
 * selected reader's parser. Each reader is built with this manager, whose tag callbacks add tags
 * or fill in bank data under the manager's lock and raise IRfidEvent notifications. Callers can
 * block until a sent command is answered, and Release stops the worker.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.CmdsPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.data.TagNode;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.g2000.RfidG2KReader;
import com.jalrator.rfidlib.rfid.j2000.RfidJ2KReader;
import com.jalrator.rfidlib.rfid.m100.RfidM100Reader;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KReader;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EReaderType;
import com.jalrator.rfidlib.rfid.sets.EResponseType;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Reader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings( {"WeakerAccess", "SpellCheckingInspection", "BooleanMethodIsAlwaysInverted", "UnaryPlus", "ResultOfMethodCallIgnored", "RedundantIfStatement", "ForLoopReplaceableByForEach", "unused", "FieldCanBeLocal"})
public class RfidManager implements ITagEvent,IPortStream,ISettingEven    //RFID Reader class
{
    private static final String TAG="RfidManager";    //分类标签

    private static final boolean DEBUG=true;            //调试
    private static final boolean DEBUG_RFID =false;     //RFID调试

    private static final boolean SUPPORT_CONFIG =true;         //支持配置
    private static final boolean SUPPORT_SHOW_BATTERY =true;         //支持电量显示

    // Runs Release when the object is finalized, so the worker is told to stop and both pipes are
    // emptied.
    @Override
    protected void finalize()throws Throwable
    {

        super.finalize();
        Release();
    }

    //*********************************************************
    //** 属性变量
    //*********************************************************
    public ExportConfig exportConfig = new ExportConfig();

    private  String mName;          //设备名称

    // Only used by setupUpdate, which does nothing while this is null.
    private  Context mContext;

    //*********************************************************
    //** 私有变量
    //*********************************************************
    private EReaderType readerType;       //Reader类型
    // Holds one reader per protocol, all built in Init. getReader returns the entry whose type
    // equals readerType, so switching type only changes which of these parses incoming data.
    private List<BaseReader> listReader;  //Reader对象

    //*********************************************************
    //** 标签处理
    //*********************************************************
    private List<TagItem> listTags;        //标签链表

    // Counts 1 ms sleeps, so the worker's poll and waitResponse both last about 200 ms.
    // waitResponse also uses it to cap how many times it may extend its window.
    private final int DELAY_WAIT_TIME=200;  //默认延时等待
    // Receive buffer filled by dataIn and drained by the reader parsers on the worker thread.
    // DoCheckPage compares its fill level against half of getMax.
    private final DataPipe pipe=new DataPipe(1024* 8);  //数据管道

    //*********************************************************
    //** 通讯
    //*********************************************************
    private PortBase port = null;

    // Built in Init when SUPPORT_CONFIG is set. dataIn, checkData, clear and DoUpdatePage all call
    // it without a null check.
    public RfidConfig config;               //参数配置



    // Kept so its stream stays registered; the worker sends through the port taken from it in
    // setPortManager.
    private PortManager portManager = null;
    private IPortStream streamHook=null;        //端口数据流钩子


    //*********************************************************
    //** 多线程
    //*********************************************************
    private volatile boolean isResponse=false;
    // The waited command the worker has not taken yet (null once taken). A waited command holds
    // ackLock, not the manager's lock, until its wait ends, so the next one cannot clear it
    // from the queue unsent, and the worker can still parse (add, updateTid...) meanwhile.
    private volatile byte[] ackCmd=null;
    // Serializes waited commands in both ack variants of putCmd. It is separate from the manager's
    // monitor, so tag updates made during a wait do not block.
    private final Object ackLock=new Object();
    // Nothing in this class sets it. While false, inventory callbacks are dropped and no block
    // page updates are sent.
    public boolean isRunning = false;
    // Set only by Release. It ends the worker's poll, its drain loop and its outer loop.
    private boolean isBreaking =false;
    // FIFO of outgoing frames, filled by putCmd and clear, and emptied one frame per pass by the
    // worker.
    private final CmdsPipe cmdsPipe = new CmdsPipe();

    //*********************************************************
    //* 运行线程
    //*********************************************************
    private Thread thread = new Thread()
    {
        // Each pass sends at most one command and then waits up to DELAY_WAIT_TIME ms, so commands
        // go out no faster than one per parsed reply or poll timeout.
        public void run() {
            this.setName("Thread-"+TAG);
            while (true)
            {
                // Checked before each pass; an interrupt seen here ends the thread.
                if(isInterrupted())
                    break;
                byte[] cmd = null;
                if (cmdsPipe != null && !cmdsPipe.isEmpty()) {
                    // The frame is removed here whether or not a port is connected, so with no
                    // connected port it is discarded unsent.
                    cmd = cmdsPipe.pipeOut();
                    // Taking the waited command starts its wait with the flag cleared, so only a
                    // frame parsed from this pass on ends it.
                    if (cmd == ackCmd) {
                        isResponse=false;
                        ackCmd=null;
                    }
                    // getPort may still be null if neither setPort nor setPortManager was called;
                    // the check avoids sending then.
                    if (port != null && port.isConnected()) {
                        port.sendData(cmd);
                    }
                }
                //* 等待消息解析
                for(int i=0;i< DELAY_WAIT_TIME;i++)
                {
                    try {
                        // Each iteration is one 1 ms step of the roughly 200 ms reply window.
                        sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                    // Lets Release end the poll without waiting out the remaining milliseconds.
                    if(isBreaking)
                        break;

                    // Drains the pipe while the reader's parser keeps returning true. Only a pass
                    // that sent a command sets the flag waitResponse polls for: frames parsed in a
                    // pass that sent nothing (late replies, the tail of R2000's 255-round stop
                    // inventory) end no wait.
                    boolean parsed=false;
                    while(checkData() && !isBreaking)
                    {
                        if(cmd!=null)
                        {
                            isResponse=true;
                        }
                        parsed=true;
                    }
                    // isResponse is only reset when a waited command is taken. Once a reply has
                    // been seen, later passes leave the poll after one millisecond until then.
                    if(isResponse || parsed)
                        break;
                    // With nothing sent in this pass, a newly queued command ends the wait.
                    if(cmd==null && !cmdsPipe.isEmpty())
                        break;
                }
                // Ends the thread after a poll that Release interrupted.
                if(isBreaking)
                    break;
            }
            System.err.println("RfidManager-Thread 线程结束!");
        }
    };

    // Builds every reader with the given channel count, starts the worker and selects rt as the
    // active reader.
    public RfidManager(Context context, EReaderType rt, int channel)
    {
        Init(context, rt, channel);
    }

    //*********************************************************
    //** 构造函数
    //*********************************************************
    public RfidManager(Context context, String cfg)
    {
        // Starts with M100 and one channel; the type and ch entries in cfg then override these
        // when present.
        Init(context, EReaderType.READER_TYPE_M100,1);
        ParaBuilder pb = new ParaBuilder(cfg);
        System.err.println(pb);
        // The head of the parsed text replaces the default device name, which setupUpdate uses as
        // part of its storage key.
        mName = pb.getHead();

        // The type value is compared, ignoring case, with each reader's getName in list order. The
        // first hit selects that reader; with no hit M100 stays active.
        ParaItem pi = pb.get("type");
        if(pi!=null)
        {
            findType:{
                for (BaseReader br : listReader) {
                    if (br.getName().equalsIgnoreCase(pi.getTextValue())) {
                        setType(br.getType());
                        System.out.println(">>>找到类型 : " + pi.getTextValue());
                        break findType;
                    }
                }
                System.err.println("错误 : 找不到类型(" + pi.getTextValue() + ")");
            }
        }
        else
        {
            System.err.println("错误 : 读写器类型为空！");
        }
        // Handled after type, so the channel count goes to the reader just selected rather than to
        // M100.
        pi = pb.get("ch");
        if(pi!=null)
        {
            BaseReader br =getReader();
            br.setChannels(pi.getIntValue());
            System.out.println(">>>通道 : "+pi.getIntValue());
        }
        else
        {
            System.err.println("错误 : 未设置通道!");
        }
    }

    //*********************************************************
    //** 属性函数
    //** PORT Property
    //*********************************************************
    public PortBase getPort() {
        // The port the worker sends through, from setPort or setPortManager.
        return port;
    }

    //*********************************************************
    //** PORT Property
    //*********************************************************
    public void setPort(PortBase value) {
        // Registering this object as the port's stream routes incoming bytes to OnReceive and sent
        // bytes to OnSended.
        port = value;
        port.setStream(this);
    }

    public void setPortManager(PortManager value)
    {
        if(value!=null)
        {
            portManager = value;
            portManager.setPortStream(this);
            // Both the manager and its current port deliver data to this object, and the worker
            // sends through that port. A later port swap inside the manager is not re-hooked here.
            port = portManager.getPort();
            port.setStream(this);
        }
    }

    public List<TagItem> getList() {
        return listTags;
    }

    public void setList(List<TagItem> value) {
        listTags = value;
    }

    // Scans the list in order with isSameTag and returns the first stored match, or null. It holds
    // the manager's lock so it does not overlap add or remove.
    public synchronized TagItem findTag(TagItem tag) {
        for (TagItem e : listTags) {
            if (e.isSameTag(tag))
                return e;
        }
        return null;
    }

    public EReaderType getType() {
        return readerType;
    }

    public void setType(EReaderType value) {
        System.out.println("指令集 : " + value);
        readerType = value;
    }

    // Returns the first reader whose getType equals type, or null when none matches.
    public BaseReader getReader(EReaderType type) {
        for (BaseReader rd : listReader) {
            if (rd.getType() == type) {
                return rd;
            }
        }
        return null;
    }

    //*********************************************************
    //** 通用方法
    //*********************************************************

    private void Init(Context context, EReaderType r_type, int channel)
    {
        mName = "RfidManager";
        mContext = context;

        readerType =r_type;
        listTags = new ArrayList<>();

        listReader = new ArrayList<>();
        // Each reader receives this manager for callbacks and the same channel count. The order
        // here is the order the config constructor searches by name.
        listReader.add(new RfidM100Reader(this,channel));
        listReader.add(new RfidR2KReader(this,channel));
        listReader.add(new RfidJ2KReader(this,channel));
        listReader.add(new RfidG2KReader(this,channel));
        listReader.add(new RfidSLR1200Reader(this,channel));

        // The worker starts only once; after Release sets thread to null it is never restarted.
        if(thread!=null)
        {
            if(!thread.isAlive()) {
                thread.start();
            }
        }

        if(SUPPORT_CONFIG)
        {
            config=new RfidConfig(this);
        }
    }

    private void dataIn(byte[] array,int start,int length)
    {
        {
            // The battery test reads the whole array, regardless of start and length. It accepts
            // only 8-byte chunks with FF EE FE EF 01 at indexes 0 to 3, 4 and FF at index 7. Index
            // 5 is stored as 0 to 255 and index 6 is not checked.
            if(array.length==8)
            {
                // 电池电量数据包
                if (((array[0] & 0xFF) == 0xFF) && ((array[2] & 0xFF) == 0xFE) && ((array[1] & 0xFF) == 0xEE) && ((array[3] & 0xFF) == 0xEF) && ((array[4] & 0xFF) == 0x01) && ((array[7] & 0xFF) == 0xFF))
                {
                    getReader().battery =array[5] & 0xFF;
                    if(SUPPORT_SHOW_BATTERY)
                    {
                        if (DEBUG) System.err.printf("电池电量:%d\n", getReader().battery);
                    }
                    return;
                }
            }
            // A chunk that config recognizes is consumed here and never reaches the receive pipe
            // or the reader parser.
            if(config.findConfigData(array))
            {
                return;
            }
        }
        pipe.pipeIn(array,start,length);
    }
    private boolean isDataOverHalf()
    {
        // True when the pipe holds more than half of getMax bytes. DoCheckPage then skips queuing
        // another page request until the parser has caught up.
        return (pipe.size()>(pipe.getMax()/2));
    }

    // Counts received chunks between page requests. Calls 1 to 8 see values 0 to 7, and the 9th
    // sees 8, resets it and calls DoCheckPage, so one check happens every 9 chunks.
    private int dataInDelay=0;
    private void dataIn( byte[] data)
    {
        // Paging only happens for readers with an on-device buffer and only while a run is in
        // progress.
        if(isRunning && getReader().isHasBuffer)
        {
            if(dataInDelay++>=8)
            {
                dataInDelay = 0;
                DoCheckPage();
            }
        }
        dataIn(data,0,data.length);
    }
    private void DoCheckPage()
    {
        if(!isDataOverHalf())
        {
            // Sends the current page, then advances it. The page count is the ceiling of
            // blocks.size() over PAGE_ITEMS. With 250 blocks and a PAGE_ITEMS of 100, (250+99)/100
            // gives 3, so pages cycle 0, 1, 2, 0. With 0 blocks the count is 0, so page is reset
            // to 0 every time.
            DoUpdatePage(getReader().blocks.page);
            getReader().blocks.page++;
            if(getReader().blocks.page >= (getReader().blocks.size()+BlockLevel.PAGE_ITEMS-1)/BlockLevel.PAGE_ITEMS)
            {
                getReader().blocks.page =0;
            }
        }
    }
    private void DoUpdatePage(short Page)
    {
        // Builds a payload of the page number as a short followed by that page's mask bytes, and
        // queues it as a block setting without waiting for a reply.
        ByteStream bs = new ByteStream(0);
        byte[] buf = getReader().blocks.findPageMask(Page);
        if(buf!=null)
        {
            bs.put(Page);
            bs.put(buf);
            putCmd(config.send(RfidConfig.CFG_TYPE_SET_BLOCK,0,bs.getData()));

            System.out.println("UpdatePage("+Page+","+getReader().blocks.getBlockCount()+")");
        }
        else
        {
            // A page without a mask is only logged, and DoCheckPage still moves on to the next
            // page.
            System.err.println("No Page("+Page+")!");
        }
    }

    //*********************************************************
    //** checkData
    //** 消息处理
    //*********************************************************
    private boolean checkData()
    {
        if(config!=null)
        {
            // Config packages are pulled from the pipe before the reader sees it, so the reader
            // parser never receives them.
            config.findConfigPackage(pipe,pipe.size());
        }
        if(pipe.size()>0)
        {
            // The reader's result drives the worker: true makes it parse again and counts as a
            // reply, and false ends the drain for this millisecond.
            return getReader().checkData(pipe);
        }
        return false;
    }

    //*********************************************************
    //** clear()
    //*********************************************************
    public synchronized void clear() {
        // Empties both the local tag list and the reader's block set. Buffered readers are then
        // sent a range setting holding the short 0xFFFF. Listeners get a NOTIFY for CMD_INVENTORY
        // with a null tag.
        BaseReader reader = getReader();
        System.err.print("清空标签!\n");
        listTags.clear();
        //标签数据集同步
        reader.blocks.clean();

        if(reader.isHasBuffer)
        {
            ByteStream bs = new ByteStream(0);
            bs.put((short)0xFFFF);
            putCmd(config.send(RfidConfig.CFG_TYPE_SET_RANGE, 0, bs.getData()));
        }
        if (reader.getEvent() != null)
        {
            reader.getEvent().OnRfidResponse(reader,EResponseType.RESPONSE_TYPE_NOTIFY, ECmd.CMD_INVENTORY, null, null);
        }
    }

    //*********************************************************
    //** add()
    //*********************************************************
    public synchronized boolean add(TagItem tag) {
        // Returns false for a null tag or an EPC that is null or empty. Those tags are neither
        // stored nor reported.
        BaseReader reader = getReader();
        if (tag == null) {
            return false;
        }
        if (tag.epc == null) {
            return false;
        }
        if (tag.epc.length == 0) {
            return false;
        }
        // A stored tag that equals the incoming one is updated in place: antenna, RSSI, count plus
        // one and a new time. Listeners then get WARING carrying the incoming object, not the
        // stored one, and false is returned.
        for (TagItem e : listTags) {
            if (e.equal(tag)) {
                e.ant = tag.ant;
                e.rssi = tag.rssi;
                e.count++;
                e.time = System.currentTimeMillis();

                if (reader.getEvent() != null) {
                    reader.getEvent().OnRfidResponse(reader,EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_INVENTORY, null, tag);
                }
                return false;
            }
        }
        // A new tag is stamped with the current time, appended and reported as RESPONSE. The list
        // is scanned linearly, so each add costs one comparison per stored tag.
        tag.time = System.currentTimeMillis();
        listTags.add(tag);
        if (reader.getEvent() != null) {
            reader.getEvent().OnRfidResponse(reader,EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_INVENTORY, null, tag);
        }

        if(DEBUG) System.err.print("添加标签成功!\n" + tag + "\n");
        return true;
    }

    //*********************************************************
    //** updateTid()
    //*********************************************************
    synchronized boolean updateTid(byte[] epc, byte[] tid) {
        // Fills in the TID of every stored tag whose EPC matches and whose TID is null or empty.
        // The loop stops early only at a tag whose TID already matches. Tags with a different TID
        // are left unchanged.
        boolean isMatched=false;
        TagItem matchItem=null;
        BaseReader reader = getReader();
        if (epc == null) {
            return false;
        }
        if (tid == null) {
            return false;
        }
        System.err.println("updateTid(epc:"+SDK.arrayToText(epc)+",tid:"+SDK.arrayToText(tid)+")");
        // Because the loop continues after filling, two stored entries with the same EPC and no
        // TID both receive it, and matchItem ends up as the later one.
        for (TagItem e : listTags)
        {
            if(e.isMatchEpc(epc))
            {
                if (e.isMatchTid(tid))
                {
                    isMatched = true;
                    matchItem = e;
                    break;
                }
                else if (e.tid == null)
                {
                    {
                        e.tid = tid.clone();
                        isMatched = true;
                        matchItem = e;
                    }
                }
                else if(e.tid.length==0)
                {
                    {
                        e.tid = tid.clone();
                        isMatched = true;
                        matchItem = e;
                    }
                }
                else
                {
                    System.err.println("reader.getRfidEvent() is null");
                }
            }
        }
        // On a match, listeners get RESPONSE for CMD_READ with the EPC as data and the last
        // matched tag. For non-null inputs the method returns true whether or not a tag matched.
        if(isMatched)
        {
            System.err.println("reader.matchItem : " + matchItem);
            if (reader.getEvent() != null)
            {
                reader.getEvent().OnRfidResponse(reader,
                        EResponseType.RESPONSE_TYPE_RESPONSE,
                        ECmd.CMD_READ,
                        epc,
                        matchItem
                );
            }
            else
            {
                System.err.println("reader.getRfidEvent() is null");
            }
        }
        else
        {
            System.err.println("错误 : 未找到匹配的TID和EPC!");
        }
        return true;
    }

    //*********************************************************
    //** updateUsr()
    //*********************************************************
    synchronized boolean updateUsr(byte[] epc, byte[] user) {
        // Every stored tag with a matching EPC gets its own copy of the user bytes. Listeners get
        // WARING with the data and the last such tag. For non-null inputs the method returns true
        // even when nothing matched.
        boolean isMatched=false;
        TagItem matchItem=null;
        BaseReader reader = getReader();
        if (epc == null) {
            return false;
        }
        if (user == null) {
            return false;
        }
        for (TagItem e : listTags)
        {
            if(e.isMatchEpc(epc))
            {
                e.user = user.clone();
                isMatched=true;
                matchItem=e;
            }
        }
        if(isMatched)
        {
            if (reader.getEvent() != null)
            {
                reader.getEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_READ, user, matchItem
                );
            }
        }
        else
        {
            System.err.println("找不到标签！");
        }
        return true;
    }
    //*********************************************************
    //** updateRfu()
    //*********************************************************
    synchronized boolean updateRfu(byte[] epc, byte[] rfu) {
        // Works the same way as updateUsr, but stores the bytes in the rfu field of each EPC
        // match.
        boolean isMatched=false;
        TagItem matchItem=null;
        BaseReader reader = getReader();
        if (epc == null) {
            return false;
        }
        if (rfu == null) {
            return false;
        }
        for (TagItem e : listTags)
        {
            if(e.isMatchEpc(epc))
            {
                e.rfu = rfu.clone();
                isMatched=true;
                matchItem=e;
            }
        }
        if(isMatched)
        {
            if (reader.getEvent() != null)
            {
                reader.getEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_READ, rfu, matchItem
                );
            }
        }
        else
        {
            System.err.println("找不到匹配数据!");
        }
        return true;
    }

    //*********************************************************
    //** remove()
    //*********************************************************
    public synchronized boolean remove(TagItem tag) {
        // Rejects the same null or empty-EPC tags as add and removes only the first stored tag
        // equal to the argument.
        BaseReader reader = getReader();
        if (tag == null) {
            return false;
        }
        if (tag.epc == null) {
            return false;
        }
        if (tag.epc.length == 0) {
            return false;
        }

        for (TagItem e : listTags) {
            if (e.equal(tag)) {
                // Returns right after removing, so the for-each iterator is never advanced over
                // the changed list. Listeners get WARING with the argument tag.
                listTags.remove(e);
                if (reader.getEvent() != null) {
                    reader.getEvent().OnRfidResponse(reader,EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_INVENTORY, null, tag
                    );
                }
                if(DEBUG) System.err.print("删除标签成功!\n" + tag + "\n");
                return true;
            }
        }

        return false;
    }

    //*********************************************************
    //** exportToFile
    //*********************************************************
    public synchronized String exportToFile(Context context,List<TagItem> list)
    {
        // Builds the file name from the current date and time, and writes the file into the app's
        // external cache directory, replacing any file of that name.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = df.format(Calendar.getInstance().getTime());
        String filePath = "rfid_"+date+".csv";

        File rootPath = context.getExternalCacheDir();
        if(rootPath!=null)
        {
            File file = new File(rootPath.getAbsolutePath() + "/" + filePath);
            try{
                if(file.exists())
                {
                    if(!file.delete())
                    {
                        if(DEBUG) System.err.print("删除文件失败!\n");
                    }
                }
                // If creation fails nothing is written, yet the path is still returned. Null comes
                // back only when there is no external cache directory.
                if(file.createNewFile())
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    int idx=0;
                    StringBuilder sb = new StringBuilder();
                    // Each enabled flag adds one header column in a fixed order, and the row loop
                    // below checks the flags in the same order, so columns stay aligned.
                    if(exportConfig.EXPORT_FILE_IDX) sb.append("IDX"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_PC) sb.append("PC"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_EPC) sb.append("EPC"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_TID) sb.append("TID"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_USR) sb.append("USR"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_CRC) sb.append("CRC"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_ANT) sb.append("ANT"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_RSSI) sb.append("RSSI"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_CNT) sb.append("CNT"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_TIME) sb.append("TIME"+exportConfig.EXPORT_CSV_SEPARATE);
                    sb.append(exportConfig.EXPORT_CSV_ENDFIX);

                    for (TagItem tag : list)
                    {
                        // Row numbers start at 1 because idx is incremented before it is printed.
                        if(exportConfig.EXPORT_FILE_IDX) sb.append(String.format("%d" + exportConfig.EXPORT_CSV_SEPARATE, ++idx));
                        // Wrapped as ="…" so a spreadsheet keeps the value as text with its
                        // leading zeros. The & 0xFFFF keeps the low 16 bits, so a PC of 0x3000
                        // prints ="3000" and -1 prints ="ffff".
                        if(exportConfig.EXPORT_FILE_PC) sb.append(String.format("=\"%04x\"" + exportConfig.EXPORT_CSV_SEPARATE, tag.pc & 0xFFFF));
                        if(exportConfig.EXPORT_FILE_EPC) sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX +exportConfig.EXPORT_CSV_SEPARATE,tag.getTextEpc()));
                        if(exportConfig.EXPORT_FILE_TID) sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX +exportConfig.EXPORT_CSV_SEPARATE, tag.getTextTidMsb()));
                        if(exportConfig.EXPORT_FILE_USR) sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX +exportConfig.EXPORT_CSV_SEPARATE, tag.getTextUsrMsb()));
                        if(exportConfig.EXPORT_FILE_CRC) sb.append(String.format("=\"%04x\"" + exportConfig.EXPORT_CSV_SEPARATE, tag.crc & 0xFFFF));
                        if(exportConfig.EXPORT_FILE_ANT) sb.append(String.format("%d" + exportConfig.EXPORT_CSV_SEPARATE, tag.ant));
                        if(exportConfig.EXPORT_FILE_RSSI) sb.append(String.format("%d" + exportConfig.EXPORT_CSV_SEPARATE, tag.rssi));
                        if(exportConfig.EXPORT_FILE_CNT) sb.append(String.format("%d" + exportConfig.EXPORT_CSV_SEPARATE, tag.count));
                        // The time is epoch milliseconds, wrapped the same way so it is not shown
                        // in exponent form.
                        if(exportConfig.EXPORT_FILE_TIME) sb.append(String.format("=\"%d\"" + exportConfig.EXPORT_CSV_SEPARATE, tag.time));

                        sb.append(exportConfig.EXPORT_CSV_ENDFIX);

                    }
                    // FF FE is the UTF-16 little-endian byte order mark. It matches the encoding
                    // used for the text written right after it.
                    byte[] bom = new byte[] {
                            (byte) 0xFF,
                            (byte) 0xFE
                    };
                    fos.write(bom);
                    fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE));
                    fos.flush();
                    fos.close();
                    System.out.println(sb);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return file.getPath();
        }
        return null;
    }

    public synchronized String exportToFile(Context context,TagTree tree)
    {
        // The file is named after System.currentTimeMillis(), so the name has no spaces or colons.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String date = df.format(Calendar.getInstance().getTime());
        String filePath = "rfid_"+System.currentTimeMillis()+".csv";

        File rootPath = context.getExternalCacheDir();
        if(rootPath!=null)
        {
            File file = new File(rootPath.getAbsolutePath() + "/" + filePath);
            try{
                if(file.exists())
                {
                    if(!file.delete())
                    {
                        if(DEBUG) System.err.print("删除文件失败!\n");
                    }
                }
                if(file.createNewFile())
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    int idx=0;
                    StringBuilder sb = new StringBuilder();
                    if(exportConfig.EXPORT_FILE_IDX) sb.append("IDX"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_PC) sb.append("PC"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_EPC) sb.append("EPC"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_TID) sb.append("TID"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_USR) sb.append("USR"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_CRC) sb.append("CRC"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_ANT) sb.append("ANT"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_RSSI) sb.append("RSSI"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_CNT) sb.append("CNT"+exportConfig.EXPORT_CSV_SEPARATE);
                    if(exportConfig.EXPORT_FILE_TIME) sb.append("TIME"+exportConfig.EXPORT_CSV_SEPARATE);
                    sb.append(exportConfig.EXPORT_CSV_ENDFIX);
                    // Exports the tree as a flat list in the order doExport gives. Only entries
                    // whose tag is a TagNode produce a row; entries holding a TagItem add nothing
                    // to the file.
                    ArrayList<TagNode> list = tree.doExport();
                    for (TagNode tn : list)
                    {
                        if (tn.tag instanceof TagNode) {
                            if(exportConfig.EXPORT_FILE_IDX) sb.append(String.format("%d" + exportConfig.EXPORT_CSV_SEPARATE, ++idx));
                            // Indents the node name by adding one empty column per tree level. A
                            // node at level 2 gets two extra separators, so its name lands two
                            // columns to the right.
                            for(int i=0;i<tn.level;++i)
                                sb.append(exportConfig.EXPORT_CSV_SEPARATE);
                            sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX +exportConfig.EXPORT_CSV_SEPARATE,tn.getName()));
                        }


                        if (tn.tag instanceof TagNode) {
                            TagNode node = (TagNode) tn.tag;
                            // The row ends with the node's count column and then the line ending.
                            sb.append(String.format("%d" + exportConfig.EXPORT_CSV_SEPARATE, node.getCount()));
                        }
                        else if (tn.tag instanceof TagItem) {
                            TagItem tag = (TagItem) tn.tag;
                        }
                        if (tn.tag instanceof TagNode) {
                            sb.append(exportConfig.EXPORT_CSV_ENDFIX);
                        }
                    }
                    byte[] bom = new byte[] {
                            (byte) 0xFF,
                            (byte) 0xFE
                    };
                    fos.write(bom);
                    fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE));
                    fos.flush();
                    fos.close();
                    System.out.println(sb);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Like the list export, this returns the path even when the file could not be created
            // or written.
            return file.getAbsolutePath();
        }
        return null;
    }

    public boolean isInit(Context context,boolean isWriteMode)
    {
        boolean r = false;
        String PF_DATA_INIT ="is_system_init";
        if(context==null)
            return false;

        return r;
    }
    public void dataUpdate(Context context,boolean isWriteMode)
    {
        String PF_TAG_ITEM ="tag_item";
        String PF_TAG_COUNT ="tag_item_count";
        String PF_TAG_JSON ="tag_item_json";
    }

    // Tags reported while no run is active are ignored. Otherwise they go through add, which
    // deduplicates them and fires the events.
    @Override
    public void onRfidInventory(EResponseType type, int cmd, TagItem tag)
    {
        if(!isRunning)
            return;
        add(tag);
    }
    @Override
    public void onRfidRead(EBank bank, byte[] epc, byte[] data, int words)
    {
        System.err.println("onRfidRead(bank:"+bank+",epc:"+SDK.dumpArray(epc)+",dat:"+SDK.dumpArray(data)+")");
        // Only TID, USR and RFU reads update stored tags. Reads from any other bank are logged and
        // then dropped.
        switch (bank)
        {
            case BANK_TID:
                updateTid(epc,data);
                break;
            case BANK_USR:
                updateUsr(epc,data);
                break;
            case BANK_RFU:
                updateRfu(epc,data);
                break;
        }
    }

    public BaseReader getReader()
    {
        // Depends on readerType, so setType or a loaded setup changes which parser checkData uses.
        // After Release the reader list is null.
        return getReader(readerType);
    }
    public void setRfidEvent(IRfidEvent re)
    {
        // Sets the listener on every reader, not only the active one, so it is kept after a type
        // switch.
        for (BaseReader rr:listReader) {
            if(rr!=null)
                rr.setEvent(re);

        }
    }

    @Override
    public void OnReceive(byte[] data)
    {
        // Incoming bytes are processed first and then passed unchanged to the hook, so the hook
        // also sees battery and config chunks.
        dataIn(data);
        if(streamHook!=null)
            streamHook.OnReceive(data);
    }

    @Override
    public void OnSended(byte[] data)
    {
        if(streamHook!=null)
            streamHook.OnSended(data);
    }

    public void setStreamHook(IPortStream ips)
    {
        streamHook=ips;
    }

    // Polls about 200 ms for the worker to set the response flag, counted from when the worker
    // has taken the command (at most another 200 ms go by before that; not on the worker's own
    // thread, which cannot take it).
    // Interrupts are tolerated until the 22nd. Callers hold ackLock, not the manager's lock.
    private void waitResponse()
    {
        // err counts interrupts and taking counts how many times the window has been restarted
        // while the command is still queued.
        int err=0,taking=0;
        for(int i=0;i< DELAY_WAIT_TIME;i++)
        {
            try {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                if(err++>20)
                {
                    System.out.print("等待响应-超时!\n");
                    return;
                }
            }
            // While the worker has not yet taken ackCmd, i is reset to -1, so the 200 ms count
            // starts once the command is taken. If the take happens after 50 ms, the wait ends at
            // most about 250 ms after the call. At most 200 such restarts are allowed.
            if(ackCmd!=null && Thread.currentThread()!=thread && taking++<DELAY_WAIT_TIME)
                i=-1;
            else if(isResponse)
            {
                System.out.print("等待响应-已响应\n");
                return;
            }
        }
    }
    // Works the same way as waitResponse but with the caller's window. With delay_time 500 the
    // wait can last about 500 ms after the take, plus up to 200 ms before it.
    private void waitResponse(int delay_time)
    {
        int err=0,taking=0;
        for(int i=0;i< delay_time;i++)
        {
            try {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                if(err++>20)
                {
                    return;
                }
            }
            if(ackCmd!=null && Thread.currentThread()!=thread && taking++<DELAY_WAIT_TIME)
                i=-1;
            else if(isResponse)
            {
                System.out.print("等待响应("+delay_time+")\n");
                return;
            }
        }
    }


    public synchronized void putCmd(byte[] cmd)
    {
        final int MAX_PIPE_SIZE =512;
        // When more than 512 frames are queued, the whole queue is dropped before this one is
        // added. A put made when 513 are waiting therefore leaves exactly one.
        if (cmdsPipe.getSize() > MAX_PIPE_SIZE)
        {
            cmdsPipe.clear();
        }
        cmdsPipe.pipeIn(cmd);
    }

    // With ack, the queue is emptied so this command goes out next, and the caller blocks until the
    // worker has sent it and a frame is parsed after it, or the timeout.
    public void putCmd(byte[] cmd, boolean ack)
    {
        final int MAX_PIPE_SIZE =512;
        if (ack)
        {
            synchronized (ackLock)
            {
                // Clearing also drops any queued plain commands, such as page updates, so the
                // waited command is the worker's next frame.
                cmdsPipe.clear();
                ackCmd=cmd;
                cmdsPipe.pipeIn(cmd);
                waitResponse();
            }
        }
        else
        {
            if (cmdsPipe.getSize() > MAX_PIPE_SIZE)
            {
                cmdsPipe.clear();
            }
            cmdsPipe.pipeIn(cmd);
        }
    }
    public void putCmd(byte[] cmd,int delay_time)
    {
        final int MAX_PIPE_SIZE =512;
        // A delay of zero or less falls back to a plain, unwaited enqueue with the same 512-frame
        // limit.
        if (delay_time>0)
        {
            synchronized (ackLock)
            {
                cmdsPipe.clear();
                ackCmd=cmd;
                cmdsPipe.pipeIn(cmd);
                waitResponse(delay_time);
            }
        }
        else
        {
            if (cmdsPipe.getSize() > MAX_PIPE_SIZE)
            {
                cmdsPipe.clear();
            }
            cmdsPipe.pipeIn(cmd);
        }
    }
    public synchronized void cleanCmd()
    {
        synchronized (this)
        {
            // Clearing ackCmd together with the queue lets a running waitResponse stop extending
            // its window and give up after its normal time.
            cmdsPipe.clear();
            ackCmd=null;    // a waited command cleared unsent is not waited for
        }
    }

    public void setupUpdate(boolean readWrite)
    {
        if(mContext!=null)
        {
            // Storage is keyed by the class name plus mName, so managers built with different
            // names keep separate settings.
            SetupReadWrite set =new SetupReadWrite(mContext,readWrite,getClass().getName()+mName);
            OnSetupUpdate(set);
        }
    }


    @Override
    public void OnSetupUpdate(SetupReadWrite set)
    {
        // readWrite returns the stored ordinal when loading and writes the current one when
        // saving. Only when loading is the active reader type replaced, so reordering EReaderType
        // changes which reader a saved value selects.
        int type = set.readWrite("readerType",readerType.ordinal());
        if(!set.isWrite())
        {
            readerType = EReaderType.values()[type];
        }
        set.readWrite("exportConfig",exportConfig);
        for (BaseReader reader:listReader)
        {
            // Each reader reads or writes inside its own scope named "Reader" plus its name, and
            // pop restores the outer scope for the next reader.
            set.push("Reader"+reader.getName());
            reader.OnSetupUpdate(set);
            set.pop();
        }
    }
    //////////////////////////////////////////////////////////////////////////
    public void cleanCache()
    {
        // Drops queued commands first, then any received bytes not yet parsed.
        cleanCmd();
        cleanData();
    }
    private synchronized void cleanData()
    {
        synchronized (this) {
            // Discards unparsed received bytes, so any frame that was only partly received is
            // lost.
            pipe.clear();
        }
    }
    //////////////////////////////////////////////////////////////////////////
    //*********************************************************
    //** Release()
    //*********************************************************
    public synchronized void Release()
    {
        // isBreaking ends the worker's loops. Setting isResponse makes any caller blocked in
        // waitResponse return at its next 1 ms check.
        isBreaking=true;
        isResponse=true;
        cleanCmd();
        cleanData();
        if(listReader!=null)
        {
            // Readers are dropped, so getReader and anything that uses it stop working after
            // Release.
            listReader.clear();
            listReader=null;
        }
        if(thread!=null)
        {
            if(thread.isAlive())
            {
                // The interrupt wakes the worker from its 1 ms sleep. Setting thread to null means
                // Init will not start it again.
                thread.interrupt();
            }
            thread=null;
        }
    }
}
