create table temp_and_usage (
    day date not null,
    hour int not null,
    predicted_temp double,
    measured_temp double,
    predicted_usage double,
    measured_usage double,
    primary key (day, hour)
);

create table xml_files (
    filename varchar(255) not null
);

create table models (
    created datetime(3) not null,
    last_measurement_time datetime not null,
    model longtext not null,
    normalizer longtext not null
);
