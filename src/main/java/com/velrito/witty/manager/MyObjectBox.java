/*
 * Describes the ObjectBox schema for nine stored entity types and hands it to a BoxStoreBuilder.
 * builder() takes the serialized model from getModel() and then registers each entity's generated
 * info object on that builder. getModel() first records the highest entity, index and relation
 * ids, then calls one helper per entity. Each helper opens an entity by name with its id pair and
 * last property id, declares every property with its type, id pair and optional flags and index,
 * and closes it with entityDone(). Each id is a pair of a small sequential number and a long uid,
 * and these pairs tie entities, properties and indexes to data already in the store.
 */
package com.velrito.witty.manager;

import com.velrito.witty.manager.other.model.Refresh_;
import com.velrito.witty.manager.silenttask.AsyncTask_;
import com.velrito.witty.model.account.Account_;
import com.velrito.witty.model.chat.Message_;
import com.velrito.witty.model.chat.Session_;
import com.velrito.witty.model.family.Family_;
import com.velrito.witty.model.media.Upload_;
import com.velrito.witty.model.notice.Notice_;
import com.velrito.witty.net.websocket.core.Request_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

    /**
     * The nine registrations follow the same order as the helper calls in getModel(), and every
     * entity declared there has a matching registration here, so adding or removing an entity
     * means changing both places together.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Notice_.__INSTANCE);
        builder.entity(Account_.__INSTANCE);
        builder.entity(Refresh_.__INSTANCE);
        builder.entity(AsyncTask_.__INSTANCE);
        builder.entity(Message_.__INSTANCE);
        builder.entity(Session_.__INSTANCE);
        builder.entity(Family_.__INSTANCE);
        builder.entity(Upload_.__INSTANCE);
        builder.entity(Request_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Entity numbers in use are 1 through 7, 10 and 11; this pair repeats Notice's id and uid,
        // the highest one declared below.
        modelBuilder.lastEntityId(11, 3125589956324907050L);
        // Index numbers in use are 1 through 7 and 11 through 13; this pair is the index on
        // Notice's id property, the highest one.
        modelBuilder.lastIndexId(13, 2119233592964308399L);
        // Zero for both number and uid matches the absence of any relation declaration among the
        // entities below.
        modelBuilder.lastRelationId(0, 0L);

        buildEntityNotice(modelBuilder);
        buildEntityAccount(modelBuilder);
        buildEntityRefresh(modelBuilder);
        buildEntityAsyncTask(modelBuilder);

        buildEntityMessage(modelBuilder);
        buildEntitySession(modelBuilder);
        buildEntityFamily(modelBuilder);
        buildEntityUpload(modelBuilder);
        buildEntityRequest(modelBuilder);

        // build() serializes everything declared above into the byte array that builder() passes
        // to the BoxStoreBuilder constructor.
        return modelBuilder.build();
    }

    private static void buildEntityNotice(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Notice");
        // The last property id is 18 with the uid of extra, the highest property number in Notice,
        // even though extra is listed between outContent (10) and url (12); listing order and
        // property numbers are independent.
        entityBuilder.id(11, 3125589956324907050L).lastPropertyId(18, 555319838490903366L);

        // Every entity marks its Long key with flags(1); in most entities that key is dbId, while
        // Request's is named id.
        entityBuilder.property("dbId", PropertyType.Long).id(1, 4286924634258400338L).flags(1);
        // The string id is Notice's only indexed property, on index 13; its flags value 2080 is
        // shared by the string id of Account, Message, Session and Family, whereas the other
        // indexed strings use 2048.
        entityBuilder.property("id", PropertyType.String).id(2, 3133597832290012808L).flags(2080).indexId(13, 2119233592964308399L);
        // Long, Int and Bool properties other than the key carry flags(4) in every entity, while
        // String properties without an index carry no flags.
        entityBuilder.property("createdTime", PropertyType.Long).id(3, 7650732463900086882L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(4, 7592588391068532279L).flags(4);
        entityBuilder.property("sender", PropertyType.String).id(5, 1622970637510165893L);
        entityBuilder.property("target", PropertyType.String).id(6, 5674136637265530811L);
        entityBuilder.property("title", PropertyType.String).id(7, 5004945508308070414L);
        entityBuilder.property("content", PropertyType.String).id(8, 421899126368398944L);
        entityBuilder.property("outTitle", PropertyType.String).id(9, 2842296420794676294L);
        entityBuilder.property("outContent", PropertyType.String).id(10, 8140007059849599653L);
        entityBuilder.property("extra", PropertyType.String).id(18, 555319838490903366L);
        entityBuilder.property("url", PropertyType.String).id(12, 2667320767828325322L);
        entityBuilder.property("sound", PropertyType.String).id(13, 7923063446594965925L);
        entityBuilder.property("flow", PropertyType.String).id(14, 448397701689046453L);
        // isRead has property number 16 although it follows flow (14), so a property's number does
        // not have to follow the one listed before it.
        entityBuilder.property("isRead", PropertyType.Bool).id(16, 4490422150701757229L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityAccount(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Account");
        // Account is entity 2, and its last property id of 14 belongs to the id property listed
        // second, not to status (8), which is listed last.
        entityBuilder.id(2, 8262771980733081806L).lastPropertyId(14, 1317891338961691492L);

        entityBuilder.property("dbId", PropertyType.Long).id(1, 7142691170134694418L).flags(1);
        // Account has two indexed strings: id on index 12 with flags 2080, and phone on index 2
        // with flags 2048.
        entityBuilder.property("id", PropertyType.String).id(14, 1317891338961691492L).flags(2080).indexId(12, 6982593321893419811L);
        entityBuilder.property("phone", PropertyType.String).id(2, 5350269470311155747L).flags(2048).indexId(2, 8926676687732161797L);
        entityBuilder.property("info", PropertyType.String).id(3, 3405581552422647861L);
        // childInfo and teacherInfo take numbers 12 and 13 but are listed between info (3) and
        // createdTime (4).
        entityBuilder.property("childInfo", PropertyType.String).id(12, 4972774418260012268L);
        entityBuilder.property("teacherInfo", PropertyType.String).id(13, 3265048756603663478L);
        entityBuilder.property("createdTime", PropertyType.Long).id(4, 8446773175743318446L).flags(4);
        entityBuilder.property("loginTime", PropertyType.Long).id(5, 7495711126392826701L).flags(4);
        entityBuilder.property("searchMe", PropertyType.Bool).id(6, 2804637365273855049L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(7, 8800002548784257149L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(8, 5857328978424914967L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityRefresh(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Refresh");
        // Refresh is entity 10, with four properties numbered 1 to 4 in listing order, so its last
        // property id is that of type; its string id is indexed on index 11 with flags 2048.
        entityBuilder.id(10, 2780606927467380882L).lastPropertyId(4, 2207191453822474491L);

        entityBuilder.property("dbId", PropertyType.Long).id(1, 3352330659311927510L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 5378570655821780173L).flags(2048).indexId(11, 160009109876011294L);
        entityBuilder.property("sender", PropertyType.String).id(3, 4413096339053700737L);
        entityBuilder.property("type", PropertyType.Int).id(4, 2207191453822474491L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityAsyncTask(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AsyncTask");
        // AsyncTask is entity 1; its nine properties are numbered 1 to 9 in listing order and end
        // with desc2, and its string id is indexed on index 1 with flags 2048.
        entityBuilder.id(1, 7245802234187837570L).lastPropertyId(9, 4929986453021789569L);

        entityBuilder.property("dbId", PropertyType.Long).id(1, 3194005724476363558L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 8328146971763188898L).flags(2048).indexId(1, 3249051021022584091L);
        entityBuilder.property("text", PropertyType.String).id(3, 9161845245610279807L);
        entityBuilder.property("type", PropertyType.Int).id(4, 6286373233067082773L).flags(4);
        entityBuilder.property("originId", PropertyType.String).id(5, 8833038537974215679L);
        entityBuilder.property("uploading", PropertyType.String).id(6, 4338212214919952526L);
        entityBuilder.property("uploaded", PropertyType.String).id(7, 5071201067423435037L);
        entityBuilder.property("desc1", PropertyType.String).id(8, 5642264300568085539L);
        entityBuilder.property("desc2", PropertyType.String).id(9, 4929986453021789569L);
        entityBuilder.entityDone();
    }

    private static void buildEntityMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Message");
        // Message is entity 3, with 24 properties numbered 1 to 24 in listing order, so the last
        // property id is that of describe6; only the string id is indexed, on index 3.
        entityBuilder.id(3, 549838218037726132L).lastPropertyId(24, 5103520568443860839L);

        entityBuilder.property("dbId", PropertyType.Long).id(1, 1953419469788897919L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 6062669326191798148L).flags(2080).indexId(3, 3898672058243570967L);
        entityBuilder.property("version", PropertyType.String).id(3, 8470065702020982457L);
        entityBuilder.property("sendTime", PropertyType.Long).id(4, 6630103662974117424L).flags(4);
        entityBuilder.property("readTime", PropertyType.Long).id(5, 8421710388639946590L).flags(4);
        entityBuilder.property("content", PropertyType.String).id(6, 3864610783007471464L);
        entityBuilder.property("url", PropertyType.String).id(7, 7353340643533752195L);
        entityBuilder.property("sessionId", PropertyType.String).id(8, 8382994014306335702L);
        entityBuilder.property("sessionType", PropertyType.Int).id(9, 2828885017053680209L).flags(4);
        entityBuilder.property("sender", PropertyType.String).id(10, 1908146130215767134L);
        entityBuilder.property("senderName", PropertyType.String).id(11, 1052746750390878388L);
        entityBuilder.property("senderAvatar", PropertyType.String).id(12, 7636713338822990610L);
        entityBuilder.property("source", PropertyType.Int).id(13, 530212525159596804L).flags(4);
        entityBuilder.property("status", PropertyType.Int).id(14, 1931993553472401635L).flags(4);
        entityBuilder.property("type", PropertyType.Int).id(15, 1576368011952394296L).flags(4);
        entityBuilder.property("destroy", PropertyType.Int).id(16, 8439601625979568732L).flags(4);
        entityBuilder.property("anonymous", PropertyType.Bool).id(17, 6478513442405025666L).flags(4);
        entityBuilder.property("urgent", PropertyType.Bool).id(18, 4887073368818796854L).flags(4);
        entityBuilder.property("describe1", PropertyType.String).id(19, 475369760292957854L);
        entityBuilder.property("describe2", PropertyType.String).id(20, 8315575092284852636L);
        entityBuilder.property("describe3", PropertyType.String).id(21, 1673704816396689603L);
        entityBuilder.property("describe4", PropertyType.String).id(22, 5503013438987998641L);
        entityBuilder.property("describe5", PropertyType.String).id(23, 6314600581535536042L);
        entityBuilder.property("describe6", PropertyType.String).id(24, 5103520568443860839L);
        entityBuilder.entityDone();
    }

    private static void buildEntitySession(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Session");
        // Session is entity 4; its twelve properties run from 1 to 12 in listing order with atTime
        // last, and its string id is indexed on index 4.
        entityBuilder.id(4, 3822077497065537905L).lastPropertyId(12, 1795381893561159245L);

        entityBuilder.property("dbId", PropertyType.Long).id(1, 3461243508937016490L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 5516719557939369937L).flags(2080).indexId(4, 45092984555853282L);
        entityBuilder.property("target", PropertyType.String).id(3, 8875914119261424570L);
        entityBuilder.property("type", PropertyType.Int).id(4, 6539227727098394346L).flags(4);
        entityBuilder.property("readTime", PropertyType.Long).id(5, 8275024919065685072L).flags(4);
        entityBuilder.property("lastInput", PropertyType.String).id(6, 276775827685538725L);
        entityBuilder.property("lastInputType", PropertyType.Int).id(7, 6830133429467406515L).flags(4);
        entityBuilder.property("lastAts", PropertyType.String).id(8, 3439050346181581846L);
        entityBuilder.property("destroy", PropertyType.Int).id(9, 1187292004811323954L).flags(4);
        entityBuilder.property("anonymous", PropertyType.Bool).id(10, 3732100391462572655L).flags(4);
        entityBuilder.property("urgent", PropertyType.Bool).id(11, 7018637754569776604L).flags(4);
        entityBuilder.property("atTime", PropertyType.Long).id(12, 1795381893561159245L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityFamily(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Family");
        // Family is entity 7, and its last property id of 8 is that of createdTime; the numbers go
        // from id (2) straight to creator (4), and the string id is indexed on index 7.
        entityBuilder.id(7, 4364761230645835899L).lastPropertyId(8, 8661876883951808596L);

        entityBuilder.property("dbId", PropertyType.Long).id(1, 2238092277945992312L).flags(1);
        entityBuilder.property("id", PropertyType.String).id(2, 3458715122348913055L).flags(2080).indexId(7, 844333972230627831L);
        entityBuilder.property("creator", PropertyType.String).id(4, 6769521841595487320L);
        entityBuilder.property("children", PropertyType.String).id(5, 5416267558523194896L);
        entityBuilder.property("members", PropertyType.String).id(6, 384368463540497051L);
        entityBuilder.property("managers", PropertyType.String).id(7, 2847573117376985486L);
        entityBuilder.property("createdTime", PropertyType.Long).id(8, 8661876883951808596L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityUpload(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Upload");
        // Upload is entity 5, with 13 properties numbered 1 to 13 in listing order and ending with
        // successBlocks; it declares no string id property.
        entityBuilder.id(5, 7862063932705234148L).lastPropertyId(13, 3967048241621414075L);

        entityBuilder.property("dbId", PropertyType.Long).id(1, 1745862842830570504L).flags(1);
        entityBuilder.property("userId", PropertyType.String).id(2, 2321192161294797485L);
        entityBuilder.property("uuid", PropertyType.String).id(3, 4669336482934840591L);
        entityBuilder.property("path", PropertyType.String).id(4, 3256033580245395168L);
        entityBuilder.property("ext", PropertyType.String).id(5, 5936458256270672739L);
        // digest is Upload's only indexed property, on index 5 with flags 2048, the value also
        // used by phone, requestId and the string ids of Refresh and AsyncTask.
        entityBuilder.property("digest", PropertyType.String).id(6, 246905091767791775L).flags(2048).indexId(5, 1065053940077167035L);
        entityBuilder.property("uploadServer", PropertyType.String).id(7, 1599290547291006781L);
        entityBuilder.property("blockCount", PropertyType.Int).id(8, 35395760905298183L).flags(4);
        entityBuilder.property("currentBlock", PropertyType.Int).id(9, 4487139536389504698L).flags(4);
        entityBuilder.property("url", PropertyType.String).id(10, 1744914374362721181L);
        entityBuilder.property("fileLength", PropertyType.Long).id(11, 4993889745850544204L).flags(4);
        entityBuilder.property("blockSize", PropertyType.Int).id(12, 1601281896902378433L).flags(4);
        entityBuilder.property("successBlocks", PropertyType.String).id(13, 3967048241621414075L);
        entityBuilder.entityDone();
    }

    private static void buildEntityRequest(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Request");
        // Request is entity 6 with five properties numbered 1 to 5; unlike the other entities, its
        // Long key is named id, and its indexed string is requestId, on index 6.
        entityBuilder.id(6, 1005079493589533739L).lastPropertyId(5, 8152412521561319010L);

        entityBuilder.property("id", PropertyType.Long).id(1, 834109681122194235L).flags(1);
        entityBuilder.property("requestId", PropertyType.String).id(2, 3453536895288094928L).flags(2048).indexId(6, 2037028123593445471L);
        entityBuilder.property("header", PropertyType.String).id(3, 7318995579020622689L);
        entityBuilder.property("json", PropertyType.String).id(4, 2041538023366857869L);
        entityBuilder.property("level", PropertyType.Int).id(5, 8152412521561319010L).flags(4);
        entityBuilder.entityDone();
    }
}
