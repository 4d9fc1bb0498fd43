-- The tables that LunaJdbcRealm reads, and that the InsightFacade stand-in in stubs/ reads users from.
create table users (
	username varchar(100) primary key,
	password varchar(100) not null,
	credentials_id int not null,
	super_admin boolean default false not null
);

create table credentials_roles (
	credentials_id int not null,
	role_name varchar(100) not null,
	primary key (credentials_id, role_name)
);

create table roles_permissions (
	role_name varchar(100) not null,
	permission varchar(100) not null,
	primary key (role_name, permission)
);
