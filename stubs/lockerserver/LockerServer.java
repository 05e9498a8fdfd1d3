// Stand-in for the locker server (a server that commands the lockers, not to be had here): a
// small TCP server with its own framing, answering the app's requests from a state it loads
// from a data file (locker-data.txt beside this file) and changes on the requests that change
// it. Started by main(port [, data file]) or in-process by tests through start().
package lockerserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LockerServer {
    static final Charset KSC = Charset.forName("KSC5601");
    public static final String DATA_FILE = "stubs/lockerserver/locker-data.txt";

    private final ServerSocket serverSocket;
    /** Records of the data file by kind, each a list of its '|'-separated fields. */
    public final Map<String, List<String[]>> data = new LinkedHashMap<>();
    /** Each request's command byte and payload text, in the order they came. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private LockerServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), Charset.forName("UTF-8"))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                data.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static LockerServer start(int port, String dataFile) throws IOException {
        LockerServer server = new LockerServer(port, dataFile);
        Thread acceptor = new Thread(server::serve, "locker-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        LockerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9920,
                args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("locker server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                byte[] frame = readFrame(socket.getInputStream());
                if (frame != null) {
                    socket.getOutputStream().write(answer(frame));
                    socket.getOutputStream().flush();
                }
            } catch (IOException e) {
                // A client that went away; wait for the next one.
            }
        }
    }

    /** One whole frame, checksum checked, or null when the client sent none. */
    static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (got.size() == 0 && b != 0xff) {
                continue;
            }
            got.write(b);
            byte[] sofar = got.toByteArray();
            if (sofar.length >= 7) {
                int length = ((sofar[3] & 0xff) << 8) | (sofar[4] & 0xff);
                if (sofar.length == length + 7) {
                    byte checksum = 0;
                    for (int i = 1; i < length + 5; i++) {
                        checksum ^= sofar[i];
                    }
                    return (checksum == sofar[length + 5] && (sofar[length + 6] & 0xff) == 0xff) ? sofar : null;
                }
            }
        }
        return null;
    }

    static byte[] frame(int command, byte[] payload) {
        byte[] out = new byte[payload.length + 7];
        out[0] = (byte) 0xff;
        out[1] = 0x05;
        out[2] = (byte) command;
        out[3] = (byte) (payload.length >> 8);
        out[4] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 5, payload.length);
        byte checksum = 0;
        for (int i = 1; i < payload.length + 5; i++) {
            checksum ^= out[i];
        }
        out[payload.length + 5] = checksum;
        out[payload.length + 6] = (byte) 0xff;
        return out;
    }

    /** A request payload read field by field from the front. */
    static class Fields {
        private final byte[] payload;
        private int pos = 0;

        Fields(byte[] payload) {
            this.payload = payload;
        }

        String next(int width) {
            int n = Math.min(width, payload.length - pos);
            String text = new String(payload, pos, n, KSC).trim();
            pos += n;
            return text;
        }

        String rest() {
            return next(payload.length - pos);
        }

        int length() {
            return payload.length;
        }
    }

    /** A reply payload written field by field: fixed widths pad with spaces, counts with zeros. */
    static class Reply {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Reply text(String value, int width) {
            byte[] bytes = value.getBytes(KSC);
            for (int i = 0; i < width; i++) {
                out.write(i < bytes.length ? bytes[i] : ' ');
            }
            return this;
        }

        Reply number(long value, int width) {
            return text(String.format("%0" + width + "d", value), width);
        }

        /** Its byte length in width digits, then the text itself. */
        Reply sized(String value, int width) {
            number(value.getBytes(KSC).length, width);
            return text(value, value.getBytes(KSC).length);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    byte[] answer(byte[] request) {
        int command = request[2] & 0xff;
        byte[] payload = new byte[request.length - 7];
        System.arraycopy(request, 5, payload, 0, payload.length);
        Fields in = new Fields(payload);
        synchronized (this) {
            requests.add((char) command + " " + new String(payload, KSC));
            try {
                return frame(0, handle(command, in).bytes());
            } catch (Refused refused) {
                return frame(1, refused.getMessage().getBytes(KSC));
            } catch (RuntimeException e) {
                return frame(2, ("요청을 처리할 수 없습니다: " + e).getBytes(KSC));
            }
        }
    }

    List<String[]> all(String kind) {
        return data.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** The first record of a kind whose fields hold the values; a refusal when there is none. */
    String[] first(String kind, Object... fieldsAndValues) throws Refused {
        for (String[] record : where(kind, fieldsAndValues)) {
            return record;
        }
        throw new Refused("등록된 정보가 없습니다.");
    }

    Reply handle(int command, Fields in) throws Refused {
        switch (command) {
            case '6':
                return version(in);
            case 0xAB:
                return in.length() == 14 ? boxSize(in) : login(in);
            case 0xAC:
                return in.length() == 32 ? seat(in) : guide(in);
            case 'A':
                return in.length() == 88 ? userLocker(in) : phoneLockers(in);
            case '`':
                return pushToken(in);
            case 0xA2:
                return notice(in);
            case 'C':
                return sites();
            case 'D':
                return groups(in);
            case 0xAD:
                return inquiry(in);
            case 0x13:
                return in.length() == 63 ? openUserLocker(in) : openBox(in);
            case 'Y':
                return changePassword(in);
            case 'I':
                return overdue(in);
            case 'H':
                return giveBack(in);
            case '9':
                return beaconArea(in);
            case 'J':
                return plans(in);
            case 'K':
                return addUser(in);
            case 'a':
                return payMethods();
            case '7':
                return webOrder(in);
            case 'W':
                return kioskOrder(in);
            case '8':
                return orderResult(in);
            case 'L':
                return areas(in);
            case '2':
                return in.next(1).equals("U") ? parcels(in) : boxGrid(in);
            case 'b':
                return boxFree(in);
            case 0xAE:
                return new Reply();
            case 'F':
                return registerBox(in);
            case 'G':
                return extendLocker(in);
            case 0x14:
                return openByTag(in);
            default:
                throw new Refused("지원하지 않는 요청입니다.");
        }
    }

    /** 0xAB login: the user's name and team when the password hash matches the stored one. */
    Reply login(Fields in) throws Refused {
        String id = in.next(20);
        int hashLength = Integer.parseInt(in.next(3));
        String hash = in.next(hashLength);
        for (String[] user : where("user", 1, id, 2, hash)) {
            return new Reply().sized(user[3], 2).sized(user[4], 2);
        }
        throw new Refused("아이디 또는 비밀번호가 일치하지 않습니다.");
    }

    /** 0xAC (32): the user's seat, "0000" when none is assigned. */
    Reply seat(Fields in) throws Refused {
        return new Reply().sized(first("user", 1, in.next(20))[5], 2);
    }

    /** 'A' (88): the office locker assigned to the user id at its end, if any. */
    Reply userLocker(Fields in) {
        in.next(68);
        String id = in.next(20);
        List<String[]> lockers = where("userlocker", 1, id);
        Reply reply = new Reply().number(lockers.size(), 3);
        for (String[] l : lockers) {
            reply.sized(l[2], 2).text(l[3], 11).text(l[4], 3).text(l[5], 10).text(l[6], 19).text(l[7], 19)
                    .text(l[8], 12).text(l[9], 1).text(l[10], 3).text(l[11], 4).text(l[12], 1).text(l[13], 1);
        }
        return reply.text("YNL", 3);
    }

    /** 0x13 (63): opens the office locker when it is the user's own. */
    Reply openUserLocker(Fields in) throws Refused {
        in.next(8);
        String area = in.next(11), box = in.next(3);
        in.next(21);
        String id = in.next(20);
        for (String[] locker : all("userlocker")) {
            if (locker[1].equals(id) && locker[3].equals(area) && sameBox(locker[4], box)) {
                return new Reply();
            }
        }
        throw new Refused("사용 중인 보관함이 아닙니다.");
    }

    /** 'A' (68): the phone's lockers, then the site's locker, parcel and NFC menu flags. */
    Reply phoneLockers(Fields in) {
        String phone = in.next(12);
        in.next(50);
        String site = in.next(4);
        List<String[]> lockers = where("locker", 1, phone);
        Reply reply = new Reply().number(lockers.size(), 3);
        for (String[] l : lockers) {
            reply.sized(areaName(l[2]), 2).text(l[2], 11).text(l[3], 3).text(l[4], 19).text(l[5], 19).text(l[6], 12)
                    .text(l[7], 1).text(l[8], 3).text(l[9], 4).text(l[10], 1).text(l[11], 1);
        }
        for (String[] s : where("site", 1, site)) {
            return reply.text(s[3] + s[4] + s[5], 3);
        }
        return reply.text("NNN", 3);
    }

    /** The records of a kind whose fields hold the values, given as field, value, field, value... */
    List<String[]> where(String kind, Object... fieldsAndValues) {
        List<String[]> found = new ArrayList<>();
        for (String[] record : all(kind)) {
            boolean match = true;
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                match &= record[(Integer) fieldsAndValues[i]].equals(fieldsAndValues[i + 1]);
            }
            if (match) {
                found.add(record);
            }
        }
        return found;
    }

    String areaName(String code) {
        for (String[] area : where("area", 3, code)) {
            return area[4];
        }
        return code;
    }

    /** '`': keeps the phone's push token (or drops it when disabled). */
    Reply pushToken(Fields in) {
        String phone = in.next(12);
        boolean enable = in.next(1).equals("Y");
        in.next(51);
        String token = in.rest();
        all("token").removeIf(t -> t[1].equals(phone));
        if (enable) {
            all("token").add(new String[] {"token", phone, token});
        }
        return new Reply();
    }

    /** 0xA2: the site and group's notice, flag 'N' when there is none. */
    Reply notice(Fields in) {
        String site = in.next(4), group = in.next(4);
        for (String[] n : where("notice", 1, site, 2, group)) {
            return new Reply().text("Y", 1).text(n[3], 6).sized(n[4], 3);
        }
        return new Reply().text("N", 1);
    }

    /** 'C': every site's name and code. */
    Reply sites() {
        Reply reply = new Reply().number(all("site").size(), 3);
        for (String[] site : all("site")) {
            reply.sized(site[2], 2).text(site[1], 4);
        }
        return reply;
    }

    /** 'D': the groups of a site. */
    Reply groups(Fields in) {
        String site = in.next(4);
        List<String[]> groups = where("group", 1, site);
        Reply reply = new Reply().number(groups.size(), 3);
        for (String[] group : groups) {
            reply.sized(group[3], 2).text(group[2], 4);
        }
        return reply;
    }

    /** 0xAC (20): the group's guide text. */
    Reply guide(Fields in) throws Refused {
        in.next(1);
        String site = in.next(4), group = in.next(4);
        return new Reply().sized(first("group", 1, site, 2, group)[4], 2);
    }

    /** 0xAD: keeps an inquiry's title and text. */
    Reply inquiry(Fields in) {
        String phone = in.next(12);
        in.next(1);
        all("inquiry").add(new String[] {"inquiry", phone, in.next(40), in.next(200)});
        return new Reply();
    }

    String[] lockerAt(String area, String box) throws Refused {
        for (String[] locker : all("locker")) {
            if (locker[2].equals(area) && sameBox(locker[3], box)) {
                return locker;
            }
        }
        throw new Refused("사용 중인 보관함이 아닙니다.");
    }

    String[] area(String code) throws Refused {
        return first("area", 3, code);
    }

    /** 0x13 (43): opens the phone's own locker; the reply names its area and the area's ad. */
    Reply openBox(Fields in) throws Refused {
        in.next(8);
        String area = in.next(11), box = in.next(3), type = in.next(1), phone = in.next(12);
        if (type.equals("U")) {
            in.next(1);
            return openParcel(area, phone, in.next(6));
        }
        if (!lockerAt(area, box)[1].equals(phone)) {
            throw new Refused("사용 중인 보관함이 아닙니다.");
        }
        String[] a = area(area);
        return new Reply().text(area, 11).sized(a[4], 2).text(a[15], 1).sized(a[16], 2);
    }

    /** 'Y': a new password when the old one matches. */
    Reply changePassword(Fields in) throws Refused {
        String[] locker = lockerAt(in.next(11), in.next(3));
        if (!locker[1].equals(in.next(12)) || !locker[9].equals(in.next(4))) {
            throw new Refused("비밀번호가 일치하지 않습니다.");
        }
        locker[9] = in.next(4);
        return new Reply();
    }

    /** The fee for the hours past the locker's end, by the area's unit, unless an order paid it. */
    int overdueFee(String[] locker) throws Refused {
        for (String[] order : all("order")) {
            if (order[2].equals(locker[2]) && sameBox(order[3], locker[3]) && order[5].equals("OR") && order[7].equals("Y")) {
                return 0;
            }
        }
        String[] a = area(locker[2]);
        long over = System.currentTimeMillis() - parseTime(locker[5]);
        if (over <= 0) {
            return 0;
        }
        long hours = (over + 3599999) / 3600000, unit = Integer.parseInt(a[17]);
        return (int) ((hours + unit - 1) / unit * Integer.parseInt(a[18]));
    }

    static long parseTime(String time) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 'I': the overdue fee and the area's overtime unit. */
    Reply overdue(Fields in) throws Refused {
        String[] locker = lockerAt(in.next(11), in.next(3));
        String[] a = area(locker[2]);
        return new Reply().number(overdueFee(locker), 6).number(Integer.parseInt(a[17]), 3).number(Integer.parseInt(a[18]), 6);
    }

    /** 'H': returns the locker, once any overdue fee is paid; its box is free again. */
    Reply giveBack(Fields in) throws Refused {
        String[] locker = lockerAt(in.next(11), in.next(3));
        if (overdueFee(locker) > 0) {
            throw new Refused("연체료를 먼저 결제해 주십시오.");
        }
        release(locker);
        return new Reply();
    }

    /** The locker is returned: it is gone and its box is free again. */
    void release(String[] locker) {
        all("locker").remove(locker);
        setBoxState(locker[2], locker[3], "0");
    }

    void setBoxState(String area, String box, String state) {
        for (String[] b : all("box")) {
            if (b[1].equals(area) && sameBox(b[2], box)) {
                b[3] = state;
            }
        }
    }

    /** '9': the area of the beacon seen. */
    Reply beaconArea(Fields in) throws Refused {
        in.next(36);
        String major = in.next(5), minor = in.next(5);
        for (String[] beacon : where("beacon", 1, major, 2, minor)) {
            return new Reply().text(beacon[3], 11).sized(area(beacon[3])[4], 2);
        }
        throw new Refused("등록되지 않은 비콘입니다.");
    }

    /** 'J': the area's plans. */
    Reply plans(Fields in) throws Refused {
        String area = in.next(11);
        List<String[]> plans = where("plan", 1, area);
        Reply reply = new Reply().number(plans.size(), 2);
        for (String[] plan : plans) {
            reply.text(plan[2], 1).text(plan[3], 3).text(plan[4], 1).number(Integer.parseInt(plan[5]), 6);
        }
        return reply;
    }

    /** 'K': the second user's phone on the locker. */
    Reply addUser(Fields in) throws Refused {
        lockerAt(in.next(11), in.next(3))[6] = in.next(12);
        return new Reply();
    }

    /** 'a': the payment methods, names of 30. */
    Reply payMethods() {
        Reply reply = new Reply().number(all("paymethod").size(), 1);
        for (String[] method : all("paymethod")) {
            reply.text(method[1], 30);
        }
        return reply;
    }

    int orderCount = 0;

    /**
     * A new unpaid order: id, area, box, amount, request type, phone, paid, security number, then
     * what paying it applies: the second user's phone, term type, term and password; last, the
     * command it came by ('7' web, 'W' kiosk).
     */
    String[] newOrder(Fields in, String via) {
        String area = in.next(11), box = in.next(3), amount = in.next(6), phone = in.next(12);
        in.next(3);
        String[] order = {"order", String.format("%010d", 2026000000 + ++orderCount), area, box, amount, in.next(2), phone, "N",
                String.format("%04d", new java.util.Random().nextInt(10000)), in.next(12), in.next(1), in.next(3), in.next(4), via};
        all("order").add(order);
        return order;
    }

    /** '7': a web payment order, its id and the payment page's address before the id. */
    Reply webOrder(Fields in) {
        return new Reply().text(newOrder(in, "7")[1], 10).text("http://127.0.0.1/pay?oid=", 80);
    }

    /** 'W': a kiosk or PC payment order, its security number and id. */
    Reply kioskOrder(Fields in) {
        String[] order = newOrder(in, "W");
        return new Reply().text(order[8], 4).text(order[1], 10);
    }

    /** '8': "0000" once the order is paid. */
    Reply orderResult(Fields in) throws Refused {
        String[] order = first("order", 1, in.next(10));
        return order[7].equals("Y") ? new Reply().text("0000", 4).sized("결제 완료", 2) : new Reply().text("0001", 4).sized("결제 대기 중", 2);
    }

    /** The billing service's confirmation of an order: only tests call this. */
    public synchronized void markPaid(String orderId) throws Refused {
        String[] o = first("order", 1, orderId);
        o[7] = "Y";
        if (o[5].equals("N")) {
            register(o[2], o[3], o[6], o[9], o[10], o[11], o[12]);
        } else if (o[5].equals("E") || o[5].equals("OE")) {
            extend(lockerAt(o[2], o[3]), o[10], o[11], o[9]);
        } else if (o[5].equals("X")) {
            for (String[] parcel : where("parcel", 1, o[6], 2, o[2])) {
                parcel[5] = "0";
            }
        } else if (o[13].equals("W") && o[5].equals("OR")) {
            release(lockerAt(o[2], o[3]));
        } else if (o[13].equals("W") && o[5].equals("C")) {
            lockerAt(o[2], o[3])[6] = o[9];
        }
    }

    static boolean sameBox(String a, String b) {
        return Integer.parseInt(a.trim()) == Integer.parseInt(b.trim());
    }

    /** 'L': the group's areas. */
    Reply areas(Fields in) {
        String group = in.next(4), site = in.next(4);
        List<String[]> areas = where("area", 1, group, 2, site);
        Reply reply = new Reply().number(areas.size(), 3);
        for (String[] area : areas) {
            reply.sized(area[4], 2).text(area[3], 11);
        }
        return reply;
    }

    /** '2' type 'L': the area's box grid, each box free ('0') or used ('1'). */
    Reply boxGrid(Fields in) throws Refused {
        String[] a = area(in.next(11));
        List<String[]> boxes = where("box", 1, a[3]);
        Reply reply = new Reply().number(boxes.size(), 3).number(Integer.parseInt(a[5]), 2).number(Integer.parseInt(a[6]), 2)
                .number(1, 2).number(1, 2).text(" ", 1).text(a[7], 3).text(" ", 1).number(0, 2).text(" ", 1)
                .text(a[10], 3).text(a[11], 3).text(a[12], 1).sized(a[13], 2);
        for (String[] box : boxes) {
            reply.text(box[3], 1);
        }
        reply.text(a[7], 3).text(a[8], 3);
        for (String[] box : boxes) {
            reply.text(box[4], 3);
        }
        return reply.text(a[9], 3).number(0, 3).number(0, 3).number(Integer.parseInt(a[14]), 3);
    }

    /** 0xAB (14): the box's width, height and depth. */
    Reply boxSize(Fields in) throws Refused {
        String[] a = area(in.next(11));
        return new Reply().number(Integer.parseInt(a[7]), 4).number(Integer.parseInt(a[8]), 4).number(Integer.parseInt(a[9]), 4);
    }

    String[] box(String area, String number) throws Refused {
        for (String[] box : where("box", 1, area)) {
            if (sameBox(box[2], number)) {
                return box;
            }
        }
        throw new Refused("없는 보관함입니다.");
    }

    /** 'b': the box is still free to register. */
    Reply boxFree(Fields in) throws Refused {
        if (!box(in.next(11), in.next(3))[3].equals("0")) {
            throw new Refused("이미 사용 중인 보관함입니다.");
        }
        return new Reply();
    }

    /** The plan's fee, two-person when a second phone is given. */
    int planFee(String area, String termType, String term, String couplePhone) throws Refused {
        for (String[] plan : where("plan", 1, area, 2, termType, 3, term, 4, couplePhone.isEmpty() ? "N" : "Y")) {
            return Integer.parseInt(plan[5]);
        }
        throw new Refused("없는 요금제입니다.");
    }

    void requirePaid(String orderId) throws Refused {
        if (where("order", 1, orderId, 7, "Y").isEmpty()) {
            throw new Refused("결제가 완료되지 않았습니다.");
        }
    }

    /** The end of a term from a start: months end the day before at 23:59:59, hours run on. */
    static String termEnd(long start, String termType, String term) {
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.setTimeInMillis(start);
        if (termType.equals("M")) {
            end.add(java.util.Calendar.MONTH, Integer.parseInt(term));
            end.add(java.util.Calendar.DATE, -1);
            end.set(java.util.Calendar.HOUR_OF_DAY, 23);
            end.set(java.util.Calendar.MINUTE, 59);
            end.set(java.util.Calendar.SECOND, 59);
        } else {
            end.add(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(term));
        }
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime());
    }

    void register(String area, String boxNo, String phone, String couplePhone, String termType, String term, String password)
            throws Refused {
        String[] box = box(area, boxNo);
        if (!box[3].equals("0")) {
            throw new Refused("이미 사용 중인 보관함입니다.");
        }
        long now = System.currentTimeMillis();
        box[3] = "1";
        all("locker").add(new String[] {"locker", phone, area, box[2], new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now),
                termEnd(now, termType, term), couplePhone, termType, term, password, "Y", termType.equals("M") ? "Y" : "N"});
    }

    /** 'F': registers the free box for the phone; a plan with a fee needs its paid order. */
    Reply registerBox(Fields in) throws Refused {
        String area = in.next(11), box = in.next(3), phone = in.next(12), couplePhone = in.next(12), termType = in.next(1),
                term = in.next(3), password = in.next(4), orderId = in.next(10);
        if (planFee(area, termType, term, couplePhone) > 0) {
            requirePaid(orderId);
        }
        register(area, box, phone, couplePhone, termType, term, password);
        return new Reply();
    }

    void extend(String[] locker, String termType, String term, String couplePhone) {
        locker[5] = termEnd(Math.max(parseTime(locker[5]), System.currentTimeMillis()), termType, term);
        locker[6] = couplePhone;
        locker[7] = termType;
        locker[8] = term;
    }

    /** 'G': extends the locker by the term; a fee or an overdue fee needs its paid order. */
    Reply extendLocker(Fields in) throws Refused {
        String[] locker = lockerAt(in.next(11), in.next(3));
        String termType = in.next(1), term = in.next(3), couplePhone = in.next(12), orderId = in.next(10);
        if (planFee(locker[2], termType, term, couplePhone) > 0 || overdueFee(locker) > 0) {
            requirePaid(orderId);
        }
        extend(locker, termType, term, couplePhone);
        return new Reply();
    }

    /** '2' type 'U': the parcels waiting for the phone in the area, fee and status. */
    Reply parcels(Fields in) {
        String area = in.next(11), phone = in.next(12);
        List<String[]> parcels = where("parcel", 1, phone, 2, area);
        Reply reply = new Reply().number(parcels.size(), 3);
        for (String[] p : parcels) {
            reply.text(p[3], 3).text(p[4], 19).number(Integer.parseInt(p[5]), 6).text("보관중", 6);
        }
        return reply;
    }

    /** 0x13 (43) type 'U': opens the phone's parcels in the area given their SMS code, once paid. */
    Reply openParcel(String area, String phone, String code) throws Refused {
        for (String[] parcel : where("parcel", 1, phone, 2, area, 6, code)) {
            if (Integer.parseInt(parcel[5]) > 0) {
                throw new Refused("보관료를 먼저 결제해 주십시오.");
            }
            all("parcel").remove(parcel);
            setBoxState(area, parcel[3], "0");
            return new Reply();
        }
        throw new Refused("인증번호가 일치하지 않습니다.");
    }

    /** 0x14: opens the locker the NFC tag belongs to, for its user. */
    Reply openByTag(Fields in) throws Refused {
        in.next(6);
        String[] tag = first("nfctag", 1, in.next(10));
        in.next(2);
        if (!lockerAt(tag[2], tag[3])[1].equals(in.next(12))) {
            throw new Refused("사용 중인 보관함이 아닙니다.");
        }
        return new Reply();
    }

    /** '6': 'F' when the app is older than the oldest version still served, 'S' when a newer one exists, else 'N'. */
    Reply version(Fields in) {
        in.next(1);
        int installed = Integer.parseInt(in.next(5));
        String[] version = all("version").get(0);
        char flag = installed < Integer.parseInt(version[2]) ? 'F' : installed < Integer.parseInt(version[1]) ? 'S' : 'N';
        return new Reply().text("" + flag, 1).text(version[1], 5).sized(version[3], 3);
    }
}
