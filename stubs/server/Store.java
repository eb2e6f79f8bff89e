// Stand-in for the app's backend: all its data, in memory, seeded at start (tests may read and change it).
package server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {
    public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final class User {
        public String id, mobile, password, name, idCard, sex, drivingModel, school, photo, head, headStatus,
                loginFlag, idCardPic, idCardImg = "";
        public List<String> licences, certs;
    }

    public static final class Question {
        public String id, subject, type, name, analysis, chapterId, chapterName, key, img = "", videoName = "",
                videoUrl = "";
        public List<String> options;
    }

    public static final class Answer {
        public String questionId, answer;
        public boolean right;
    }

    public static final class Exam {
        public String id, userId, subject, usedTime, createTime;
        public int grade, answered;
        public List<Answer> records = new ArrayList<>();
    }

    public static final class Video {
        public long id;
        public String subject, name, chapterId, chapterCode, chapterName, sectionId, sectionCode, sectionName;
    }

    public static final class Duration {
        public String id, userId, subject, startTime, endTime, photo, content;
        public int minutes;
        public LocalDateTime created;
    }

    public static final class Station {
        public String id, name, code, phone, address, lat, lng;
    }

    public static final class Plan {
        public String id, theme, stationId, classroom, teacher, phone, subject;
        public LocalDateTime start, end;
        public int capacity;
    }

    public static final class Order {
        public String id, planId, userId, status;
        public LocalDateTime created;
    }

    public static final class Item {
        public String id, title, intro, content, time, column, thumb;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Long> captchas = new LinkedHashMap<>();
    public final Set<String> ocrTokens = new HashSet<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final List<Question> questions = new ArrayList<>();
    public final Map<String, Map<String, Answer>> practice = new HashMap<>();
    public final Map<String, LinkedHashSet<String>> collections = new HashMap<>();
    public final Map<String, LinkedHashMap<String, String>> wrong = new HashMap<>();
    public final List<Exam> exams = new ArrayList<>();
    public final List<Video> videos = new ArrayList<>();
    public final Map<String, Map<Long, Integer>> viewing = new HashMap<>();
    public final List<Duration> durations = new ArrayList<>();
    public final List<Station> stations = new ArrayList<>();
    public final List<Plan> plans = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<Item> news = new ArrayList<>();
    public final List<Item> notices = new ArrayList<>();
    public final List<String[]> contacts = new ArrayList<>();
    public final Map<String, int[]> required = new HashMap<>();
    public String versionNumber = "43.2.6", noticeTitle = "面授预约须知";
    public String disableBegin = "", disableEnd = "";
    public int dailyMax = 270, faceInterval = 600, openFlag = 1, verificationFlag = 0;
    private int seq = 1000;

    public Store() {
        seedFiles();
        user("1", "13800000001", "110101199001011234", "张三", "1", "1", "200", 0);
        user("2", "13800000002", "110101199202022345", "李四", "0", "0", "", 1);
        required.put("1", new int[]{480, 240});
        required.put("4", new int[]{320, 160});
        seedQuestions();
        seedVideos();
        seedTeaching();
        seedInfo();
    }

    public synchronized String nextId() {
        return String.valueOf(++seq);
    }

    public synchronized String login(String userId) {
        String token = java.util.UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    public User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    public User userByIdCard(String idCard) {
        for (User u : users.values()) {
            if (u.idCard.equalsIgnoreCase(idCard)) {
                return u;
            }
        }
        return null;
    }

    public Question question(String id) {
        for (Question q : questions) {
            if (q.id.equals(id)) {
                return q;
            }
        }
        return null;
    }

    public Video video(long id) {
        for (Video v : videos) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }

    public Plan plan(String id) {
        for (Plan p : plans) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    public Station station(String id) {
        for (Station s : stations) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public static String type(String name) {
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
    }

    private void user(String id, String mobile, String idCard, String name, String loginFlag, String sex,
                      String headStatus, int look) {
        User u = new User();
        u.id = id;
        u.mobile = mobile;
        u.idCard = idCard;
        u.name = name;
        u.password = "123456";
        u.sex = sex;
        u.loginFlag = loginFlag;
        u.headStatus = headStatus;
        u.drivingModel = "C1";
        u.school = "示例驾校";
        u.photo = "files/face" + id + ".jpg";
        u.head = headStatus.isEmpty() ? "" : u.photo;
        u.idCardPic = "files/idcard" + id + ".jpg";
        u.licences = new ArrayList<>(Arrays.asList("C1", "C2"));
        u.certs = new ArrayList<>(Arrays.asList("道路客运", "道路货运"));
        files.put("face" + id + ".jpg", Pics.face(look));
        files.put("idcard" + id + ".jpg", Pics.idCard(idCard));
        users.put(id, u);
    }

    private void seedFiles() {
        files.put("qr.png", Pics.qr("xpxt"));
        files.put("cover.jpg", Pics.cover(0));
        files.put("news.jpg", Pics.cover(1));
        files.put("sign-stop.png", Pics.sign(0));
        files.put("sign-children.png", Pics.sign(1));
        files.put("sign-straight.png", Pics.sign(2));
        files.put("app.apk", "xpxt-apk".getBytes(StandardCharsets.UTF_8));
        files.put("explain.mp4", Pics.clip());
    }

    private static final String[] CHAPTERS = {"1|道路交通安全法律、法规和规章", "1|道路交通信号", "1|安全行车、文明驾驶基础知识",
            "4|违法行为综合判断与案例分析", "4|安全行车常识", "4|常见交通标志、标线和交警手势"};

    // subject|chapter|type (10 judge, 20 single, 30 multi)|question|options|key|analysis|picture
    private static final String[] BANK = {
            "1|0|10|驾驶机动车在道路上行驶，应当随身携带机动车驾驶证。||A|驾驶人应当随身携带机动车驾驶证，机动车应当随车携带行驶证。|",
            "1|0|10|机动车驾驶人初次申领驾驶证后的12个月为实习期。||A|初次申领机动车驾驶证后的12个月为实习期。|",
            "1|0|10|饮酒后只要不影响驾驶操作，可以短距离驾驶机动车。||B|饮酒后不得驾驶机动车，与距离长短无关。|",
            "1|0|10|机动车驾驶证有效期满前90日内，驾驶人应当申请换证。||A|有效期满前九十日内应当申请换证。|",
            "1|0|10|驾驶人在一个记分周期内累积记分达到12分的，应当参加学习和考试。||A|满分的驾驶人应当参加道路交通安全法律、法规的学习并接受考试。|",
            "1|0|10|机动车行驶证遗失后，可以继续驾驶该车上路行驶。||B|上路行驶的机动车应当随车携带行驶证。|",
            "1|1|10|红灯亮时，右转弯的车辆在不妨碍被放行的车辆、行人通行的情况下可以通行。||A|红灯亮时，右转弯的车辆在不妨碍被放行的车辆、行人通行的情况下，可以通行。|",
            "1|1|10|黄灯持续闪烁时，表示车辆可以加速通过路口。||B|黄灯持续闪烁，提示车辆、行人通行时注意瞭望，确认安全后通过。|",
            "1|1|10|道路中心的双黄实线表示严格禁止车辆跨线通行。||A|双黄实线禁止跨越。|",
            "1|1|10|交通警察的指挥与信号灯指示不一致时，应当按照信号灯通行。||B|应当按照交通警察的指挥通行。|",
            "1|2|10|在高速公路上车辆发生故障，可以在行车道上停车检修。||B|应当尽快移至应急车道或路肩，并设置警告标志。|",
            "1|2|10|夜间会车时，应当在距对向来车150米以外改用近光灯。||A|夜间会车应当在距相对方向来车150米以外改用近光灯。|",
            "1|2|10|驾驶机动车通过人行横道遇行人正在通过时，应当停车让行。||A|机动车行经人行横道时，应当减速行驶；遇行人正在通过人行横道，应当停车让行。|",
            "1|2|10|雾天行车时，应当开启雾灯和危险报警闪光灯。||A|雾天行驶应当开启雾灯和危险报警闪光灯。|",
            "1|2|10|行车中可以拨打手持电话，只要注意观察即可。||B|驾驶时不得有拨打接听手持电话等妨碍安全驾驶的行为。|",
            "1|0|20|在没有道路中心线的城市道路上，机动车最高速度不得超过多少？|每小时30公里;每小时40公里;每小时50公里;每小时70公里|A|没有道路中心线的道路，城市道路为每小时30公里，公路为每小时40公里。|",
            "1|0|20|驾驶人在实习期内驾驶机动车，应当在车身后部粘贴或者悬挂什么标志？|注意新手标志;统一式样的实习标志;注意车距标志;驾驶人信息标志|B|实习期内应当在车身后部粘贴或者悬挂统一式样的实习标志。|",
            "1|0|20|饮酒后驾驶机动车的，处暂扣几个月机动车驾驶证？|1个月;3个月;6个月;12个月|C|饮酒后驾驶机动车的，处暂扣六个月机动车驾驶证。|",
            "1|0|20|机动车驾驶证的有效期分为几年、10年和长期？|3年;5年;6年;8年|C|有效期分为六年、十年和长期。|",
            "1|0|20|在高速公路上，小型载客汽车最高车速不得超过每小时多少公里？|100;110;120;130|C|高速公路小型载客汽车最高车速不得超过每小时120公里。|",
            "1|0|20|机动车驾驶人违反道路通行规定，除依法给予行政处罚外，还实行什么制度？|累积记分制度;罚款制度;拘留制度;吊销制度|A|对违法行为实行累积记分制度。|",
            "1|1|20|这个标志是何含义？|禁止通行;禁止驶入;减速让行;停车让行|D|红色八角形标志为停车让行。|sign-stop.png",
            "1|1|20|路口黄灯亮时，已越过停止线的车辆应当怎样？|继续通行;立即停车;倒回停止线内;加速抢行|A|黄灯亮时，已越过停止线的车辆可以继续通行。|",
            "1|1|20|道路上的白色虚线表示什么？|可跨越的同向车道分界线;禁止跨越的分界线;停车让行线;减速让行线|A|白色虚线为可跨越同向车道分界线。|",
            "1|1|20|交通信号灯由哪几种灯组成？|红灯、绿灯、黄灯;红灯、绿灯;绿灯、黄灯;红灯、黄灯|A|交通信号灯由红灯、绿灯、黄灯组成。|",
            "1|2|20|驶近铁路道口遇道口信号红灯亮时应当怎样？|加速通过;停在停止线以外;减速通过;鸣喇叭通过|B|红灯亮时应当停在停止线以外等候。|",
            "1|2|20|同方向行驶的后车与前车近距离行驶时，不得使用什么灯？|远光灯;近光灯;示廓灯;后位灯|A|后车与前车近距离行驶时，不得使用远光灯。|",
            "1|2|20|机动车在道路上发生故障需要停车排除时，驾驶人应当立即开启什么灯？|危险报警闪光灯;远光灯;雾灯;示廓灯|A|应当立即开启危险报警闪光灯。|",
            "1|2|20|高速公路上能见度小于50米时，车速不得超过每小时多少公里？|20;30;40;50|A|能见度小于50米时，车速不得超过每小时20公里，并从最近的出口尽快驶离。|",
            "1|2|20|驾驶机动车在路口右转弯时，遇同车道前车正在等候放行信号，应当怎样？|依次停车等候;从前车左侧超越;鸣喇叭催促;借对向车道通行|A|遇前车停车排队等候时，应当依次停车等候。|",
            "4|3|10|前方车辆停车排队等候时，可以借对向车道超越。||B|应当依次排队，不得借道超车。|",
            "4|3|10|发生交通事故后，驾驶人应当立即停车，保护现场。||A|发生交通事故，驾驶人应当立即停车，保护现场。|",
            "4|3|10|连续驾驶机动车超过4小时，应当停车休息不少于20分钟。||A|连续驾驶超过4小时未停车休息属于疲劳驾驶。|",
            "4|3|10|驾驶人系好安全带后，可以不用提醒乘车人系安全带。||B|驾驶人和乘车人都应当按规定使用安全带。|",
            "4|4|10|雨天路面湿滑，应当降低车速，加大与前车的距离。||A|雨天应当降低车速，增大安全距离。|",
            "4|4|10|在冰雪路面上行驶需要停车时，应当猛踩制动踏板。||B|冰雪路面应当轻踏制动，防止侧滑。|",
            "4|4|10|行驶中轮胎突然爆裂时，应紧握方向盘，控制车辆直线行驶，逐渐减速。||A|爆胎时不要紧急制动，应握稳方向盘逐渐减速。|video",
            "4|4|10|驾驶机动车进入隧道前，应当开启前照灯。||A|进入隧道前应当开启前照灯。|",
            "4|5|10|这个标志表示注意儿童。||A|黄色三角形注意儿童标志，多设在学校、幼儿园附近。|sign-children.png",
            "4|5|10|交通警察左臂向前上方直伸、掌心向前，表示停止信号。||A|这是停止信号手势。|",
            "4|3|20|驾驶机动车在高速公路上遇到前方交通事故时，应当怎样做？|减速慢行，按照指示通过;停车围观;鸣喇叭催促;从应急车道超车|A|应当减速慢行，服从现场指挥。|",
            "4|3|20|驾驶人驾车时感到疲劳，应当怎样做？|坚持驾驶到目的地;选择安全地点停车休息;加速尽快到达;喝咖啡后继续驾驶|B|疲劳时应当选择安全地点停车休息。|",
            "4|3|20|发生交通事故造成人员受伤时，首先应当怎样做？|抢救受伤人员并报警;先拍照取证;离开现场;与对方协商赔偿|A|应当立即抢救受伤人员，并迅速报告执勤的交通警察或者公安机关交通管理部门。|",
            "4|3|20|驾驶过程中，下列哪种做法是正确的？|系好安全带;手持电话通话;吸烟;观看视频|A|驾驶时应当系好安全带，不得有妨碍安全驾驶的行为。|",
            "4|4|20|车辆在湿滑路面上紧急制动时，容易发生什么现象？|侧滑;爆胎;熄火;漏油|A|湿滑路面附着力小，紧急制动容易侧滑。|",
            "4|4|20|行车中发动机突然熄火，应当怎样处置？|开启危险报警闪光灯，将车辆靠边停放;在车道内停车检修;急转方向;猛踩加速踏板|A|应当开启危险报警闪光灯，将车辆移至不妨碍交通的地方。|",
            "4|4|20|在山区道路下长坡时，应当怎样控制车速？|空挡滑行;利用发动机制动控制车速;关闭发动机;持续踩制动踏板|B|下长坡应当利用发动机制动控制车速。|",
            "4|4|20|驶入高速公路加速车道后，应当怎样进入行车道？|提高车速，确认安全后并入;直接驶入行车道;在加速车道停车等待;倒车驶入|A|在加速车道提速，确认安全后驶入行车道。|",
            "4|4|20|夜间通过急弯、坡路、拱桥时，应当怎样使用灯光？|交替使用远近光灯示意;关闭所有灯光;持续使用远光灯;开启雾灯|A|夜间通过急弯、坡路、拱桥等处时，应当交替使用远近光灯示意。|",
            "4|5|20|这个标志是何含义？|直行;向左转弯;向右转弯;直行和向右转弯|A|蓝色圆形指示标志，表示只准直行。|sign-straight.png",
            "4|5|20|路面上的黄色网状线表示什么？|禁止以任何原因停车;可以临时停车;减速慢行;注意行人|A|黄色网状线区域内禁止以任何原因停车。|",
            "4|5|20|遇校车停靠并打开停车指示标志时，同车道后方车辆应当怎样？|停车等待;鸣喇叭催促;从旁边超越;加速通过|A|应当停车等待，不得超越。|",
            "4|3|30|驾驶人出现下列哪些情况时不得驾驶机动车？|饮酒后;服用国家管制的精神药品;患有妨碍安全驾驶的疾病;过度疲劳|ABCD|以上情况均不得驾驶机动车。|",
            "4|3|30|发生交通事故后，下列哪些做法是正确的？|立即停车;开启危险报警闪光灯;在来车方向设置警告标志;驾车离开现场|ABC|不得驾车逃逸。|",
            "4|3|30|驾驶机动车通过学校附近时，应当注意哪些事项？|减速慢行;注意观察儿童动态;必要时停车让行;鸣喇叭催促|ABC|学校附近应当减速慢行，注意避让学生。|",
            "4|4|30|雾天行车时，下列哪些做法是正确的？|开启雾灯;降低车速;加大跟车距离;频繁变更车道|ABC|雾天应当开灯、减速、加大距离，不要频繁变道。|",
            "4|4|30|车辆发生爆胎后，驾驶人应当怎样做？|紧握方向盘;松抬加速踏板;紧急制动;逐渐减速停车|ABD|爆胎后不得紧急制动。|",
            "4|4|30|下列哪些是安全驾驶的好习惯？|行车前检查车况;保持安全车距;超速行驶;礼让行人|ABD|超速行驶是违法行为。|",
            "4|5|30|下列哪些地点不得停车？|交叉路口;铁路道口;急弯路;宽度不足4米的窄路|ABCD|以上地点均不得停车。|",
            "4|5|30|驾驶机动车在下列哪些路段不得超车？|交叉路口;铁路道口;急弯路;视线良好的直路|ABC|交叉路口、铁路道口、急弯路等处不得超车。|"};

    private void seedQuestions() {
        int n = 0;
        for (String line : BANK) {
            String[] f = line.split("\\|", -1);
            Question q = new Question();
            q.id = "q" + (++n);
            q.subject = f[0];
            q.chapterId = "c" + (Integer.parseInt(f[1]) + 1);
            q.chapterName = CHAPTERS[Integer.parseInt(f[1])].substring(2);
            q.type = f[2];
            q.name = f[3];
            q.options = Arrays.asList(f[4].isEmpty() ? new String[]{"正确", "错误"} : f[4].split(";"));
            q.key = f[5];
            q.analysis = f[6];
            if (f[7].equals("video")) {
                q.videoName = "爆胎应急处置讲解";
                q.videoUrl = "files/explain.mp4";
            } else if (!f[7].isEmpty()) {
                q.img = "files/" + f[7];
            }
            questions.add(q);
        }
    }

    private void seedVideos() {
        String[][] tree = {{"1", "道路交通安全法律法规", "驾驶证和行驶证", "道路通行规定"},
                {"1", "道路交通信号", "交通信号灯", "交通标志和标线"},
                {"4", "安全行车常识", "恶劣天气驾驶", "紧急情况处置"},
                {"4", "文明驾驶", "礼让行人", "交通事故处理"}};
        String[] nums = {"一", "二"};
        for (int c = 0; c < tree.length; c++) {
            String subject = tree[c][0];
            int chapterNo = c % 2 + 1;
            for (int s = 0; s < 2; s++) {
                for (int v = 0; v < 2; v++) {
                    Video video = new Video();
                    video.subject = subject;
                    video.id = Long.parseLong(subject) * 1000 + chapterNo * 100 + s * 10 + v + 1;
                    video.chapterId = "ch" + subject + chapterNo;
                    video.chapterCode = "0" + chapterNo;
                    video.chapterName = "第" + nums[chapterNo - 1] + "章 " + tree[c][1];
                    video.sectionId = video.chapterId + (s + 1);
                    video.sectionCode = video.chapterCode + "0" + (s + 1);
                    video.sectionName = "第" + nums[s] + "节 " + tree[c][s + 2];
                    video.name = tree[c][s + 2] + "（" + nums[v] + "）";
                    videos.add(video);
                    files.put("v" + video.id + ".mp4", Pics.clip());
                }
            }
        }
    }

    private void seedTeaching() {
        String[][] st = {{"城东教学站", "CD01", "0371-60000001", "城东区建设路18号", "34.7570", "113.6900"},
                {"城西教学站", "CX02", "0371-60000002", "城西区中原路66号", "34.7460", "113.5800"},
                {"高新区教学站", "GX03", "0371-60000003", "高新区科学大道100号", "34.8100", "113.5400"}};
        for (int i = 0; i < st.length; i++) {
            Station s = new Station();
            s.id = "st" + (i + 1);
            s.name = st[i][0];
            s.code = st[i][1];
            s.phone = st[i][2];
            s.address = st[i][3];
            s.lat = st[i][4];
            s.lng = st[i][5];
            stations.add(s);
        }
        String[] themes = {"道路交通安全法律法规面授", "安全文明驾驶常识面授", "交通事故案例警示教育", "恶劣条件下的安全驾驶"};
        LocalDateTime today = LocalDate.now().atStartOfDay();
        for (int i = 0; i < 8; i++) {
            Plan p = new Plan();
            p.id = "p" + (i + 1);
            p.theme = themes[i % 4];
            p.subject = i % 2 == 0 ? "1" : "4";
            p.stationId = "st" + (i % 3 + 1);
            p.classroom = (i % 3 + 1) + "0" + (i % 2 + 1) + "教室";
            p.teacher = new String[]{"王老师", "刘老师", "陈老师"}[i % 3];
            p.phone = "1390000000" + (i % 3);
            p.start = today.plusDays(2 + i * 2).plusHours(i % 2 == 0 ? 9 : 14);
            p.end = p.start.plusHours(2);
            p.capacity = i == 3 ? 1 : 30;
            plans.add(p);
        }
        Plan past = new Plan();
        past.id = "p0";
        past.theme = themes[0];
        past.subject = "1";
        past.stationId = "st1";
        past.classroom = "101教室";
        past.teacher = "王老师";
        past.phone = "13900000000";
        past.start = today.minusDays(7).plusHours(9);
        past.end = past.start.plusHours(2);
        past.capacity = 30;
        plans.add(0, past);
        Order attended = new Order();
        attended.id = nextId();
        attended.planId = "p0";
        attended.userId = "1";
        attended.status = "SUCCESS";
        attended.created = past.start.minusDays(3);
        orders.add(attended);
    }

    private void seedInfo() {
        String[] columns = {"行业动态", "安全提示", "驾考资讯"};
        String[] topics = {"冬季行车安全提示", "驾驶证业务办理指南", "文明礼让从我做起", "高速公路安全出行须知", "新手上路注意事项"};
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (int i = 1; i <= 25; i++) {
            Item n = new Item();
            n.id = "n" + i;
            n.column = columns[i % 3];
            n.title = topics[i % 5] + "（第" + i + "期）";
            n.intro = "本期介绍" + topics[i % 5] + "的要点。";
            n.content = "<h3>" + n.title + "</h3><p>" + n.intro + "请广大学员认真学习，安全文明驾驶。</p>";
            n.time = now.minusDays(i).format(SECOND);
            n.thumb = i % 2 == 0 ? "files/news.jpg" : "";
            news.add(n);
            Item m = new Item();
            m.id = "m" + i;
            m.title = "学员通知第" + i + "号";
            m.content = "<p>各位学员：请按时完成网络学时与面授学习（通知" + i + "）。</p>";
            m.time = now.minusDays(i).minusHours(2).format(SECOND);
            notices.add(m);
        }
        contacts.add(new String[]{"c1", "客服热线", "400-000-0000"});
        contacts.add(new String[]{"c2", "投诉电话", "0371-60000000"});
    }
}
