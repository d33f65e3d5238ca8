/*
 * Creates and seeds the app's SQLite file "sport.db". getInstance hands out one helper per
 * application context. The first time the file is opened, onCreate builds every table and fills
 * the disease and drug tables from the two arrays. Each ILLS row feeds both alldisease (its first
 * two values) and ills (all thirteen), and each DRUGS row feeds both alldrugs (its first and
 * fourth values) and medical (all thirteen). Creation and seeding happen only for a file that does
 * not yet exist, so edits to the arrays reach only freshly created databases.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. SportDataDao reads its rows by column position, so each table keeps the
 * column order below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared helper handed out by getInstance; it is replaced whenever a different application
     * context asks for one.
     */
    private static DatabaseHelper instance;
    /**
     * The application context this instance was created for, compared by identity in getInstance.
     * Only getInstance sets it, so helpers built with the public constructor keep it null.
     */
    private Context application;

    /**
     * Public, so a caller can also build a separate helper on the same file. Version 1 is the
     * schema version SQLiteOpenHelper stores in the file and compares each time the file is
     * opened.
     */
    public DatabaseHelper(Context context) {
        super(context, "sport.db", null, 1);
    }

    /** One helper per application: a new application (each Robolectric test) opens its own file. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Reducing to the application context keeps the static instance from holding the caller's
        // activity, and it gives a stable key for the identity comparison below.
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new DatabaseHelper(application);
            // The constructor does not store the context, so the field is set here. Without this,
            // the check above would fail on every call and a new helper would be built each time.
            instance.application = application;
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction when the file is first created. If any
     * statement throws, all of the creation and seeding is rolled back.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns without a declared type have no type affinity, so SQLite keeps each value in the
        // type it was bound with. Only the columns marked integer turn numeric text into numbers.
        db.execSQL("create table user(id integer primary key autoincrement, accountId, numerSign, nickName,"
                + " imageUrl, phone, email, idCard, sex integer, height, qq, weixin, weibo, province, city,"
                + " addressDetail, birthday, weight, instruction)");
        db.execSQL("create table userdevice(id integer primary key autoincrement, deviceId, deviceName,"
                + " deviceAlias, type, accountId, instruction)");
        db.execSQL("create table sportData(id integer primary key autoincrement, modelId, sumMileage, sumCalorie,"
                + " sumCircle, sumDuration, startTime, endTime, deviceType, avgSpeed, avgHeart, avgCadence, accountId)");
        db.execSQL("create table heart_history(id integer primary key autoincrement, startTime, heart, other, accountId)");
        // Rows inserted without an upload_flag value get 0 from the column default.
        db.execSQL("create table unupload_data_cache(_id integer primary key autoincrement, data_cache, device_type,"
                + " upload_flag integer default 0, sensor_type, start_time)");
        // Neither alldisease nor ills has a key or a uniqueness constraint, so nothing prevents
        // duplicate disid values.
        db.execSQL("create table alldisease(disid, dname)");
        db.execSQL("create table ills(disid integer, name, alias, attention, cause, checkups, con_symptoms, cure,"
                + " department, description, diagnosis, prevention, symptoms)");
        db.execSQL("create table medical(mid, ad_url, chemicals, chinese_name, contrindiction, effects, image,"
                + " interaction, pharmacology, precautions, price, side_effect, storage)");
        db.execSQL("create table alldrugs(did, ttitle)");
        // Every bound value is a String. In alldisease.disid, which has no affinity, "1" stays
        // text, while ills.disid has integer affinity and stores the number 1. The second insert
        // binds the whole row to 13 placeholders in the ills column order, so each row must hold
        // exactly 13 entries.
        for (String[] ill : ILLS) {
            db.execSQL("insert into alldisease(disid, dname) values(?, ?)", new Object[]{ill[0], ill[1]});
            db.execSQL("insert into ills values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", ill);
        }
        for (String[] drug : DRUGS) {
            // ttitle takes drug[3], which is the chinese_name position in the row order. For the
            // first drug, alldrugs therefore gets "1" paired with that row's fourth entry, not
            // with its chemicals name.
            db.execSQL("insert into alldrugs(did, ttitle) values(?, ?)", new Object[]{drug[0], drug[3]});
            db.execSQL("insert into medical values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", drug);
        }
    }

    /**
     * The disease index's first entries (alldisease and ills): disid, name, alias, attention, cause,
     * checkups, con_symptoms, cure, department, description, diagnosis, prevention, symptoms.
     */
    private static final String[][] ILLS = {
            {"1", "高血压", "原发性高血压", "按时服药，不要自行停药", "遗传、高盐饮食、肥胖、缺乏运动、长期精神紧张、饮酒",
                    "多次测量血压、血常规、肾功能、血脂、心电图", "冠心病、脑卒中、肾功能损害", "改善生活方式，必要时遵医嘱服用降压药",
                    "心内科", "以体循环动脉压升高为主要表现的慢性病，早期常无明显不适。",
                    "非同日三次测量诊室血压，收缩压≥140 mmHg和（或）舒张压≥90 mmHg",
                    "少盐少油，控制体重，规律有氧运动，戒烟限酒，定期测量血压", "头痛、头晕、颈部发紧、心悸，部分人没有症状"},
            {"2", "糖尿病", "2型糖尿病", "运动前后监测血糖，随身带糖块以防低血糖", "胰岛素分泌不足或作用减弱，与遗传、肥胖、少动有关",
                    "空腹血糖、餐后2小时血糖、糖化血红蛋白、口服葡萄糖耐量试验", "糖尿病肾病、视网膜病变、周围神经病变",
                    "饮食控制、规律运动、口服降糖药或注射胰岛素", "内分泌科", "以血糖长期升高为特征的代谢性疾病。",
                    "空腹血糖≥7.0 mmol/L，或随机血糖≥11.1 mmol/L伴典型症状，或糖化血红蛋白≥6.5%",
                    "控制体重，少吃甜食和精制主食，每周至少150分钟中等强度运动", "多饮、多尿、多食、体重下降、乏力"},
            {"3", "感冒", "普通感冒、上呼吸道感染", "发热时暂停运动，多休息多喝水", "鼻病毒等病毒感染，受凉、疲劳时易发",
                    "一般不需要检查，发热较高时查血常规", "鼻窦炎、中耳炎、支气管炎", "对症治疗，多数一周左右自愈",
                    "呼吸内科", "由病毒引起的鼻腔和咽喉部急性炎症。", "根据鼻塞、流涕、咽痛等症状和接触史即可诊断",
                    "勤洗手，规律作息，适量运动增强体质", "鼻塞、流涕、打喷嚏、咽痛、低热"},
            {"4", "肩周炎", "冻结肩、五十肩", "锻炼循序渐进，以不引起剧痛为度", "肩关节周围软组织退变和慢性劳损，受凉或长期不动诱发",
                    "肩关节X线、超声或磁共振", "肩关节活动受限长期不恢复", "理疗、功能锻炼，疼痛明显时遵医嘱用药",
                    "骨科、康复科", "肩关节周围软组织的慢性炎症，多见于五十岁前后。", "根据肩痛和各方向活动受限，排除骨折和肩袖撕裂",
                    "避免肩部受凉，坚持做爬墙、画圈等肩部活动", "肩部疼痛，夜间加重，抬臂、梳头困难"},
            {"5", "腰椎间盘突出症", "腰突症", "急性期卧床休息，避免弯腰搬重物", "椎间盘退变，久坐、弯腰负重、外伤",
                    "腰椎CT或磁共振、直腿抬高试验", "下肢麻木无力、大小便功能障碍", "休息、理疗、牵引，严重者手术",
                    "骨科、脊柱外科", "椎间盘纤维环破裂，髓核突出压迫神经根引起的腰腿痛。", "根据腰腿痛症状、体格检查和影像学检查",
                    "保持正确坐姿，加强腰背肌和核心肌群锻炼", "腰痛，向臀部和下肢放射的疼痛或麻木"},
            {"6", "骨质疏松症", "骨质疏松", "防止跌倒，运动以负重和平衡练习为主", "年龄增长、绝经、缺钙、维生素D不足、缺乏运动",
                    "双能X线骨密度检查", "髋部、椎体和腕部骨折", "补充钙和维生素D，遵医嘱使用抗骨质疏松药",
                    "骨科、内分泌科", "骨量减少、骨的微结构破坏，骨骼变脆、容易骨折。", "骨密度T值≤-2.5，或发生脆性骨折",
                    "多晒太阳，多吃奶制品，坚持步行、慢跑等负重运动", "腰背痛、身高变矮、驼背，早期常无症状"},
            {"7", "膝关节骨性关节炎", "退行性膝关节炎", "减少爬楼梯、深蹲和登山", "年龄增长、肥胖、关节损伤、长期过度负重",
                    "膝关节X线", "关节畸形、活动受限", "减重、股四头肌锻炼、理疗，遵医嘱用药，严重者关节置换",
                    "骨科", "膝关节软骨退变磨损引起的慢性关节病。", "根据膝痛、晨僵、关节摩擦感和X线表现",
                    "控制体重，选择骑车、游泳等对膝关节冲击小的运动", "膝关节疼痛、僵硬、上下楼梯时加重"},
    };

    /**
     * The drug index's first entries (alldrugs and medical): mid, ad_url, chemicals, chinese_name,
     * contrindiction, effects, image, interaction, pharmacology, precautions, price, side_effect,
     * storage.
     */
    private static final String[][] DRUGS = {
            {"1", "", "阿司匹林", "阿司匹林肠溶片", "活动性消化道溃疡、出血倾向、对阿司匹林过敏者禁用", "用于降低心肌梗死和脑卒中的发生风险",
                    "", "与其他抗凝药、抗血小板药合用增加出血风险", "抑制血小板聚集", "饭前用适量水整片吞服，手术前应告知医生",
                    "", "胃肠不适、出血", "密封，在干燥处保存"},
            {"2", "", "布洛芬", "布洛芬缓释胶囊", "对布洛芬或其他解热镇痛药过敏者、活动性消化道溃疡者禁用",
                    "用于缓解头痛、关节痛、肌肉痛、牙痛、痛经，也用于普通感冒引起的发热", "", "不宜与其他解热镇痛药同用",
                    "抑制前列腺素合成，起镇痛、解热、抗炎作用", "用于止痛不超过5天，用于退热不超过3天", "", "恶心、胃部不适",
                    "密封保存"},
            {"3", "", "对乙酰氨基酚", "对乙酰氨基酚片", "严重肝肾功能不全者禁用", "用于普通感冒引起的发热，也用于缓解轻中度疼痛",
                    "", "不宜与含同一成分的感冒药同用", "作用于体温调节中枢，起解热镇痛作用", "服药期间不得饮酒，每日用量不可超过说明书规定",
                    "", "偶见皮疹、恶心，过量可损伤肝脏", "密封保存"},
            {"4", "", "盐酸二甲双胍", "二甲双胍片", "严重肾功能不全、酸中毒者禁用", "用于2型糖尿病，控制饮食和运动后血糖仍高者",
                    "", "使用含碘造影剂前后需遵医嘱暂停", "减少肝糖输出，改善外周组织对胰岛素的敏感性", "随餐服用，定期检查肾功能",
                    "", "腹泻、恶心、食欲减退", "密封保存"},
            {"5", "", "硝苯地平", "硝苯地平控释片", "心源性休克者禁用", "用于高血压、冠心病慢性稳定型心绞痛", "",
                    "不宜与葡萄柚汁同服", "钙通道阻滞剂，扩张外周血管和冠状动脉", "整片吞服，不可咀嚼或掰开", "",
                    "头痛、面部潮红、踝部水肿", "密封，遮光保存"},
            {"6", "", "氯雷他定", "氯雷他定片", "对本品过敏者禁用", "用于缓解过敏性鼻炎、荨麻疹引起的打喷嚏、流涕、瘙痒",
                    "", "与酮康唑、红霉素等合用时血药浓度可升高", "长效组胺H1受体拮抗剂", "肝功能不全者应遵医嘱减量", "",
                    "乏力、头痛、口干", "密封保存"},
    };

    /**
     * Empty, so a file at an older version is stamped with the new version and no table or row
     * changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
