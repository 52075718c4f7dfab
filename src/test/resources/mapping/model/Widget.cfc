component persistent="true" entityname="Thing" table="WIDGETS" schema="PUBLIC" dynamicInsert="true" dynamicUpdate="true" selectBeforeUpdate="true" batchSize="10" optimisticLock="dirty" lazy="false" rowid="_ROWID_" where="active = 1" {
	property name="id" fieldtype="id" generator="increment";
	property name="name";
	property name="active" ormtype="int";
}
