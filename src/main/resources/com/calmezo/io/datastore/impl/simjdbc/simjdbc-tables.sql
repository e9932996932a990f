-- Tables and columns of the simjdbc store beyond those that DatabaseTables creates.
-- Run after "DatabaseTables create", in the same MariaDB/MySQL database.

ALTER TABLE CALMEZO_Contacts
	ADD NameTitle VARCHAR(50) NULL,
	ADD HomeAddress VARCHAR(255) NULL,
	ADD HomeCity VARCHAR(100) NULL,
	ADD HomeState VARCHAR(100) NULL,
	ADD HomeZip VARCHAR(20) NULL,
	ADD HomeCountry VARCHAR(100) NULL,
	ADD WorkAddress VARCHAR(255) NULL,
	ADD WorkCity VARCHAR(100) NULL,
	ADD WorkState VARCHAR(100) NULL,
	ADD WorkZip VARCHAR(20) NULL,
	ADD WorkCountry VARCHAR(100) NULL,
	ADD OtherAddress VARCHAR(255) NULL,
	ADD OtherCity VARCHAR(100) NULL,
	ADD OtherState VARCHAR(100) NULL,
	ADD OtherZip VARCHAR(20) NULL,
	ADD OtherCountry VARCHAR(100) NULL,
	ADD Company VARCHAR(100) NULL,
	ADD FaxTelephoneNumber VARCHAR(32) NULL,
	ADD HomeFax VARCHAR(32) NULL,
	ADD OtherFax VARCHAR(32) NULL,
	ADD PagerTelephoneNumber VARCHAR(32) NULL,
	ADD OtherTelephoneNumber VARCHAR(32) NULL,
	ADD DisplayNumberFlag VARCHAR(10) NULL,
	ADD WebAddress VARCHAR(255) NULL,
	ADD Prefix VARCHAR(20) NULL,
	ADD Suffix VARCHAR(20) NULL,
	ADD Role VARCHAR(100) NULL,
	ADD MiddleName VARCHAR(50) NULL,
	ADD BirthDay DATETIME NULL,
	ADD Notes TEXT NULL;

ALTER TABLE CALMEZO_Events
	ADD Description TEXT NULL,
	ADD Classification VARCHAR(20) NULL,
	ADD Categories VARCHAR(255) NULL,
	ADD DAlarm DATETIME NULL,
	ADD AAlarm DATETIME NULL;

CREATE TABLE CALMEZO_Notes (
	ObjectID VARCHAR(13) NOT NULL,
	LoginID VARCHAR(50) NOT NULL,
	Subject TEXT NULL,
	INDEX (ObjectID, LoginID)
);

CREATE TABLE CALMEZO_vNotes (
	ObjectID VARCHAR(13) NOT NULL,
	LoginID VARCHAR(50) NOT NULL,
	Subject TEXT NULL,
	INDEX (ObjectID, LoginID)
);

CREATE TABLE CALMEZO_Email (
	ObjectID VARCHAR(13) NOT NULL,
	LoginID VARCHAR(50) NOT NULL,
	Subject MEDIUMTEXT NULL,
	INDEX (ObjectID, LoginID)
);

INSERT INTO CALMEZO_SDSC_Folders VALUES ('notes', 'CALMEZO_Notes', 'text/plain');
INSERT INTO CALMEZO_SDSC_Folders VALUES ('vnotes', 'CALMEZO_vNotes', 'text/x-vnote');
INSERT INTO CALMEZO_SDSC_Folders VALUES ('email', 'CALMEZO_Email', 'message/rfc822');

-- The site's users, their roles, and (made by UserAccess with GRANT) a database account each.
CREATE TABLE users (
	username VARCHAR(50) NOT NULL PRIMARY KEY,
	password VARCHAR(50) NULL,
	fullname VARCHAR(100) NULL,
	email VARCHAR(100) NULL,
	timezone INTEGER NULL,
	shareinfo VARCHAR(10) NULL,
	startweek VARCHAR(10) NULL,
	dateformat VARCHAR(20) NULL,
	timeformat VARCHAR(20) NULL,
	devicetype VARCHAR(50) NULL,
	displayname VARCHAR(100) NULL,
	displayphone VARCHAR(32) NULL,
	cellphone VARCHAR(32) NULL,
	locale VARCHAR(20) NULL,
	carrier VARCHAR(50) NULL
);

CREATE TABLE userroles (
	username VARCHAR(50) NOT NULL,
	rolename VARCHAR(50) NOT NULL,
	PRIMARY KEY (username, rolename)
);
