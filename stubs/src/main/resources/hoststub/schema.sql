-- Stand-in for the host's own tables: process definitions and instances, variables, users, data sources, audit log and archive.
create table if not exists ProcessDefinitions (oid bigint auto_increment primary key, Name varchar(255), PackageId varchar(255), ProcessDefinitionVersion varchar(20));
create table if not exists processes (Id varchar(255) primary key, ProcessDefinition bigint);
create table if not exists activities (Id varchar(255) primary key, process_id varchar(255), ActivityDefinitionId varchar(255));
create table if not exists assignments (process_id varchar(255), activity_id varchar(255), username varchar(255));
create table if not exists users (username varchar(255) primary key, firstname varchar(255), lastname varchar(255));
create table if not exists context_variables (process_id varchar(255), name varchar(255), type varchar(20), val clob, primary key (process_id, name));
create table if not exists datasources (id varchar(255) primary key, query clob);
create table if not exists audit_log (id bigint auto_increment primary key, type varchar(255), username varchar(255), success boolean, params clob, started timestamp, stopped timestamp);
create table if not exists archive_documents (id bigint auto_increment primary key, document_class varchar(255), process_id varchar(255), file_name varchar(1024), path varchar(2048));
