-- Tables of the database identity provider (Common.Authentication.IdentityProviderDB), PostgreSQL.
-- Table names are the AuthenticationConfig defaults; columns map to IdentityPrincipal, IdentityRole,
-- IdentityGrants and IdentityEventAudit (names match with the underscores removed).
create table if not exists PDR_MONITOR_USERS (
  USER_ID               varchar(100) not null primary key,
  PASSWORD              varchar(128),
  IS_ACTIVE             integer      not null default 1,
  CREATION_DATE         timestamp,
  PASSWORD_CHANGED_DATE timestamp,
  DASHBOARD_LAYOUT      text
);
create table if not exists PDR_MONITOR_ROLES (
  ROLE_ID   varchar(100) not null primary key,
  IS_ACTIVE integer      not null default 1
);
create table if not exists PDR_MONITOR_USER_GRANTS (
  USER_ID   varchar(100) not null,
  ROLE_ID   varchar(100) not null,
  IS_ACTIVE integer      not null default 1,
  primary key (USER_ID, ROLE_ID)
);
create table if not exists PDR_MONITOR_USER_EVENTS (
  USER_ID           varchar(100) not null,
  EVENT_DATE        timestamp    not null,
  EVENT_TYPE        varchar(50)  not null,
  SOURCE_IP_ADDRESS varchar(100),
  BROWSER_TYPE      varchar(500),
  USER_ROLES        varchar(2000),
  EVENT_DETAILS     varchar(2000),
  primary key (USER_ID, EVENT_DATE, EVENT_TYPE)
);
